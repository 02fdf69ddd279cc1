/*
 * Checked exception that holds the StandardMessageFault payload of
 * XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceStubFaktura; constructors set only the message or
 * cause, so getFaultMessage returns null until setFaultMessage is called.
 */
package com.talrarex.services.P0039;

public class StandardMessageFaultFaktura
        extends Exception {

    private XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceStubFaktura.StandardMessageFault faultMessage;

    /**
     * Without arguments, the class name becomes the exception message.
     */
    public StandardMessageFaultFaktura() {
        super("StandardMessageFaultFaktura");
    }

    public StandardMessageFaultFaktura(String s) {
       super(s);
    }

    public StandardMessageFaultFaktura(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public StandardMessageFaultFaktura(Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceStubFaktura.StandardMessageFault msg){
       faultMessage = msg;
    }

    public XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceStubFaktura.StandardMessageFault getFaultMessage(){
       return faultMessage;
    }
}
