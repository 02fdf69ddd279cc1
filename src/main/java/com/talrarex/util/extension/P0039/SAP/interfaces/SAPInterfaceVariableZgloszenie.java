/*
 * Builds request objects for the ZAPOTRZEBOWANIE service stub from strings: a decimal quantity,
 * and a delivery location whose five fields are each validated before they are set. Validation
 * problems are collected instead of thrown. They are returned as newline-separated text through
 * element 0 of the caller's message array.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import com.talrarex.services.P0039.IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;
import com.talrarex.util.extension.P0039.Tools.DataTools.StringConverting;

import org.apache.log4j.Logger;

public class SAPInterfaceVariableZgloszenie
{
	public static Logger log=Logger.getLogger(SAPInterfaceVariableZgloszenie.class);	
	
//---------------------------------------------------------------------------------
//										Zgloszenie							 
//---------------------------------------------------------------------------------
	public static IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Ilosc_type1 setIloscTypeZapotrzebowanie(String sIlosc)
	{
		log.debug("Ilosc: "+sIlosc);
		IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Ilosc_type1 value = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Ilosc_type1();
		// No catch here, so a conversion exception reaches the caller.
		value.setIlosc_type0(StringConverting.StringToDecimal(sIlosc));				
		return value;		
	}
	
	public static IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.MiejsceDost setMiejsceDostawy(String[] sMessage,String Kod_poczt,String Kraj,String Miasto,String Nazwa,String Ulica)
	{
		IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.MiejsceDost miejsceDost = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.MiejsceDost();
		StringBuffer sb=new StringBuffer();
		String sTempMessage="";
		
		try{
			// isValidString returning "" means the value is accepted. Any other text is its
			// message, which is appended under the field name while that field stays unset. Each
			// field is checked independently, so one bad field does not skip the others.
			if((sTempMessage=DataCheck.isValidString(Kod_poczt)).equals(""))
			{
				miejsceDost.setKod_poczt(Kod_poczt);
			}	
			else
			{
				sb.append("\nKod_poczt: ");
				sb.append(sTempMessage);
			}

			if((sTempMessage=DataCheck.isValidString(Kraj)).equals(""))
			{
				miejsceDost.setKraj(Kraj);
			}	
			else
			{
				sb.append("\nKraj: ");
				sb.append(sTempMessage);
			}

			if((sTempMessage=DataCheck.isValidString(Miasto)).equals(""))
			{
				miejsceDost.setMiasto(Miasto);
			}	
			else
			{
				sb.append("\nMiasto: ");
				sb.append(sTempMessage);
			}

			if((sTempMessage=DataCheck.isValidString(Nazwa)).equals(""))
			{
				miejsceDost.setNazwa(Nazwa);
			}	
			else
			{
				sb.append("\nNazwa: ");
				sb.append(sTempMessage);
			}

			if((sTempMessage=DataCheck.isValidString(Ulica)).equals(""))
			{
				miejsceDost.setUlica(Ulica);
			}	
			else
			{
				sb.append("\nUlica: ");
				sb.append(sTempMessage);
			}

		}catch(Exception e){
			// An exception ends checking early. Later fields stay unset, and the caller sees only
			// the messages gathered so far.
			log.error(e.getMessage());					
		}finally
		{						
			// Because this runs in finally, sMessage[0] is overwritten on every call that reaches
			// it, with "" when all five fields pass. The array needs at least one slot.
			sMessage[0]=sb.toString();
		}
		return miejsceDost;
	}	
	
}
