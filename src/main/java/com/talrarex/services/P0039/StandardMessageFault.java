/*
 * Checked exception that carries the fault payload type of IF_MPM_FAKTURA_OUTServiceStub; no
 * constructor sets that payload, so getFaultMessage returns null until setFaultMessage stores one.
 */
package com.talrarex.services.P0039;

public class StandardMessageFault
        extends Exception {

    private IF_MPM_FAKTURA_OUTServiceStub.StandardMessageFault faultMessage;

    public StandardMessageFault() {
        super("StandardMessageFault");
    }

    public StandardMessageFault(String s) {
       super(s);
    }

    public StandardMessageFault(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public void setFaultMessage(IF_MPM_FAKTURA_OUTServiceStub.StandardMessageFault msg){
       faultMessage = msg;
    }

    public IF_MPM_FAKTURA_OUTServiceStub.StandardMessageFault getFaultMessage(){
       return faultMessage;
    }
}
