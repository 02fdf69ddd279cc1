package com.talrarex.services.P0039;

/**
 *  XI_be48655F57003D8B821493772F046A7C_ServiceCallbackHandlerUsunZgloszenie Callback class,
 *  Users can extend this class and implement their own receiveResult and
 *  receiveError methods.
 */
public abstract class XI_be48655F57003D8B821493772F046A7C_ServiceCallbackHandlerUsunZgloszenie {
    /**
     * The class is abstract but declares no abstract method, so a subclass overrides only the
     * receive methods it needs. The empty defaults silently drop any result or error that is not
     * overridden, so a failure goes unnoticed unless the error method is overridden.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the
     * NonBlocking Web service call is finished and appropriate method of this
     * CallBack is called.
     *
     * @param clientData Object mechanism by which the user can pass in user data
     *                   that will be avilable at the time this callback is called.
     */
    public XI_be48655F57003D8B821493772F046A7C_ServiceCallbackHandlerUsunZgloszenie(Object clientData) {
        // Stored as given, null included; the reference is kept, not copied, so later changes to
        // the object show through getClientData.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public XI_be48655F57003D8B821493772F046A7C_ServiceCallbackHandlerUsunZgloszenie() {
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
     * auto generated Axis2 call back method for iF_MPM_USUNZGLOSZ_OUT method
     * override this method for handling normal response from
     * iF_MPM_USUNZGLOSZ_OUT operation
     */
    public void receiveResultiF_MPM_USUNZGLOSZ_OUT(
            XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzRESE result) {
    }

    /**
     * auto generated Axis2 Error handler override this method for handling
     * error response from iF_MPM_USUNZGLOSZ_OUT operation
     */
    public void receiveErroriF_MPM_USUNZGLOSZ_OUT(Exception e) {
    }

}
