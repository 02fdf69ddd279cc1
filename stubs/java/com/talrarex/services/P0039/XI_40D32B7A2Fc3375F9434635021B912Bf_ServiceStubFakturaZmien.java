/*
 * Stand-in for the SAP XI service iF_MPM_ZMIENFAKTURE_OUT reached through its older XI endpoint: the
 * same SAP interface as IF_MPM_ZMIENFAKTURE_OUTServiceStub (whose operation it inherits), with the nested
 * type that XI_40D32B7A2Fc3375F9434635021B912Bf_ServiceCallbackHandlerFakturaZmien names.
 */
package com.talrarex.services.P0039;

import org.apache.axis2.AxisFault;

public class XI_40D32B7A2Fc3375F9434635021B912Bf_ServiceStubFakturaZmien extends IF_MPM_ZMIENFAKTURE_OUTServiceStub {

	public XI_40D32B7A2Fc3375F9434635021B912Bf_ServiceStubFakturaZmien() throws AxisFault {
		super();
	}

	/**
	 * The inherited operation returns the parent's FakturaRES, never this type, so a cast to it
	 * fails. A generated stub returns its own nested type.
	 */
	public static class FakturaRES extends IF_MPM_ZMIENFAKTURE_OUTServiceStub.FakturaRES {
	}
}
