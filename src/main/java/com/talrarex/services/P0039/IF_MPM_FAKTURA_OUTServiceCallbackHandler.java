package com.talrarex.services.P0039;

/**
 *  IF_MPM_FAKTURA_OUTServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class IF_MPM_FAKTURA_OUTServiceCallbackHandler {
    /**
     * The class is abstract but declares no abstract method, so a subclass overrides only the
     * receive methods it needs. The defaults do nothing, so a result or error that is not
     * overridden is silently dropped.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public IF_MPM_FAKTURA_OUTServiceCallbackHandler(Object clientData) {
        // Stored as given, null included, and handed back unchanged by getClientData.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public IF_MPM_FAKTURA_OUTServiceCallbackHandler() {
        // Same as passing null: getClientData then returns null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */
    public Object getClientData() {
        return clientData;
    }

    /**
     * auto generated Axis2 call back method for
     * IF_MPM_FAKTURA_OUT method
     */
    public void receiveResultIF_MPM_FAKTURA_OUT(IF_MPM_FAKTURA_OUTServiceStub.FakturaRES result) {
    }

    /**
     * auto generated Axis2 Error handler
     * override this method for handling error response from
     * IF_MPM_FAKTURA_OUT operation
     */
    public void receiveErrorIF_MPM_FAKTURA_OUT(Exception e) {
    }

}
