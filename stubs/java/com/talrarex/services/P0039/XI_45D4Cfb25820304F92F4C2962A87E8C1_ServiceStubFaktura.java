/*
 * Stand-in for the SAP XI service iF_MPM_FAKTURA_OUT reached through its older XI endpoint: the same
 * SAP interface as IF_MPM_FAKTURA_OUTServiceStub (whose operation it inherits), with the nested types
 * that XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceCallbackHandlerFaktura and StandardMessageFaultFaktura name.
 */
package com.talrarex.services.P0039;

import org.apache.axis2.AxisFault;

public class XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceStubFaktura extends IF_MPM_FAKTURA_OUTServiceStub {

	public XI_45D4Cfb25820304F92F4C2962A87E8C1_ServiceStubFaktura() throws AxisFault {
		super();
	}

	/**
	 * The inherited operation returns the parent's FakturaRES, never this type, so a cast to it
	 * fails. A generated stub returns its own nested type.
	 */
	public static class FakturaRES extends IF_MPM_FAKTURA_OUTServiceStub.FakturaRES {
	}

	public static class StandardMessageFault extends IF_MPM_FAKTURA_OUTServiceStub.StandardMessageFault {
	}
}
