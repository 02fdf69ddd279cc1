/*
 * Stand-in for the SAP XI service iF_MPM_ZAPOTRZEBOWANIE_OUT reached through its older XI endpoint: the
 * same SAP interface as IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub (whose operation it inherits), with the
 * nested type that XI_36Dd99341Dd63C34Ad6Af6B1C2F2B797_ServiceCallbackHandlerZgloszenie names.
 */
package com.talrarex.services.P0039;

import org.apache.axis2.AxisFault;

public class XI_36Dd99341Dd63C34Ad6Af6B1C2F2B797_ServiceStubZgloszenie extends IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub {

	public XI_36Dd99341Dd63C34Ad6Af6B1C2F2B797_ServiceStubZgloszenie() throws AxisFault {
		super();
	}

	/**
	 * The inherited operation returns the parent's ZgloszZapotrzRESE, never this type, so a cast
	 * to it fails. A generated stub returns its own nested type.
	 */
	public static class ZgloszZapotrzRESE extends IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzRESE {
	}
}
