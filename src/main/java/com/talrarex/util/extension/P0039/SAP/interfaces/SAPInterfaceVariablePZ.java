/*
 * Builds the quantity object of the PZ service stub by converting a decimal string. The code is
 * the same as setIloscType1 in SAPInterfaceVariableFakturaRozbiezna, and as there, conversion
 * exceptions are not caught and propagate to the caller.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import com.talrarex.services.P0039.XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ;
import com.talrarex.util.extension.P0039.Tools.DataTools.StringConverting;

import org.apache.log4j.Logger;

public class SAPInterfaceVariablePZ 
{
	public static Logger log=Logger.getLogger(SAPInterfaceVariablePZ.class);
	
	//---------------------------------------------------------------------------------
	//              				Pozycje faktury 						 				 
	//---------------------------------------------------------------------------------
	public static XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1 setIloscType1(String sIlosc)
	{
		log.debug("Ilosc: "+sIlosc);
		XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1  iloscType1= new XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1();
		
		iloscType1.setIlosc_type0(StringConverting.StringToDecimal(sIlosc));
		
		return iloscType1;		
	}

	
	
	
	
	
}
