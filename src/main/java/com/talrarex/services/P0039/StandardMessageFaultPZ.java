/*
 * Checked exception that holds the StandardMessageFault payload of
 * XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ; the payload field stays null until
 * setFaultMessage stores one, since no constructor sets it.
 */
package com.talrarex.services.P0039;

public class StandardMessageFaultPZ
        extends Exception {

    private XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.StandardMessageFault faultMessage;

    /**
     * The no-argument form uses StandardMessageFault as its message, not this class's own name.
     */
    public StandardMessageFaultPZ() {
        super("StandardMessageFault");
    }

    public StandardMessageFaultPZ(String s) {
       super(s);
    }

    public StandardMessageFaultPZ(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public StandardMessageFaultPZ(Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.StandardMessageFault msg){
       faultMessage = msg;
    }

    public XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.StandardMessageFault getFaultMessage(){
       return faultMessage;
    }
}
