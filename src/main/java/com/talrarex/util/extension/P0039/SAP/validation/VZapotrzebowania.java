/*
 * Checks a requisition's header fields and its item table from a workflow activity's context. It
 * returns the collected error text, or an empty string when nothing failed. Item columns arrive as
 * ';'-separated strings that are split into parallel arrays indexed by row. Header fields are
 * checked once, then each row in turn, with DataCheck returning an empty string for a valid value.
 * An inner try covers the checks and an outer one covers reading the context.
 */
package com.talrarex.util.extension.P0039.SAP.validation;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class VZapotrzebowania {
	private static Logger log = Logger.getLogger(VZapotrzebowania.class);
	public static String ValidationFields(String sProcessId, String sActivityId ){
		String sResult = "";
		SharkTransaction t = null;
		try {				
			ActivityService as = ServiceFactory.getActivityService();
			Map<String, Object> processContextMap = as.getActivityContext(sProcessId, sActivityId);
			StringBuffer sb = new StringBuffer();
						
			String sTempMessage = "";
						
			String sPattern = "yyyy-MM-dd";
						
			String Ilosc = (String)processContextMap.get("t1_ilosc");
			String JednMiary = (String)processContextMap.get("t1_jednostka");
			String Material = (String)processContextMap.get("t1_indeks");
			String NrMPK = (String)processContextMap.get("t1_nr_mpk");
			String NrZlecenia = (String)processContextMap.get("t1_zlecenie");
			String WartoscNetto = (String)processContextMap.get("t1_szacunkowa_wartosc");
			String TypDekretacji = (String)processContextMap.get("t1_typ_dekretacji");
			
			
			String DataRealizacji = (String)processContextMap.get("oczekiwana_data_realizacji");
			String NrDostawcy = (String)processContextMap.get("numer_dostawcy_sap");
			String Zaklad = (String)processContextMap.get("zaklad");
			String Waluta = (String)processContextMap.get("waluta");
			String Zlecajacy = (String)processContextMap.get("tworzacy_zapotrzebowanie_login");
			// table columns hold one ';'-separated value per row
			String[] ilosc = Ilosc.split(";", -1);
			String[] jednMiary = JednMiary.split(";", -1);
			String[] material = Material.split(";", -1);
			String[] nrMPK = NrMPK.split(";", -1);
			String[] nrZlecenia = NrZlecenia.split(";", -1);
			String[] wartoscNetto = WartoscNetto.split(";", -1);
			String[] typdekretacji = TypDekretacji.split(";", -1);
			// The row count comes from the quantity column alone. If another column has fewer
			// entries, indexing runs past its end and the inner catch only logs it, leaving the
			// errors found so far as the result.
			int iSize = ilosc.length;
			try{
				sTempMessage = DataCheck.isValidDate(DataRealizacji, sPattern);	
				if(!sTempMessage.equals("")){
					sb.append("\nDataRealizacji: ");
					sb.append(sTempMessage);
				}
				sTempMessage = DataCheck.isValidString(NrDostawcy);	
				if(!sTempMessage.equals("")){
					sb.append("\nNrDostawcy: ");
					sb.append(sTempMessage);
				}
				sTempMessage = DataCheck.isValidString(Zaklad);	
				if(!sTempMessage.equals("")){
					sb.append("\nZaklad: ");
					sb.append(sTempMessage);
				}

				for(int i=0; i<iSize; i++){
					sTempMessage = DataCheck.isValidNumber(ilosc[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nIlosc: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidString(typdekretacji[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nTypDekretacji: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidString(jednMiary[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nJednMiary: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidString(material[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nMaterial: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidString(nrMPK[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nNrMPK: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidString(nrZlecenia[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nNrZlecenia: ");
						sb.append(sTempMessage);
					}
					// Currency and the requester login are header values but are checked inside
					// the loop, so a failure here is reported once per row.
					sTempMessage = DataCheck.isValidString(Waluta);
					if(!sTempMessage.equals("")){
						sb.append("\nWaluta: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidNumber(wartoscNetto[i]);
					if(!sTempMessage.equals("")){
						sb.append("\nWartoscNetto: ");
						sb.append(sTempMessage);
					}
					sTempMessage = DataCheck.isValidString(Zlecajacy);
					if(!sTempMessage.equals("")){
						sb.append("\nZlecajacy: ");
						sb.append(sTempMessage);
					}
				}
			}catch(Exception e) {
	        	  // Logged only: the finally block below still returns whatever the buffer holds.
	        	  // An exception mid-check therefore yields a partial list, or an empty result if
	        	  // nothing had been appended.
	        	  log.error(e.getMessage(), e);
	          }finally{
	        	  log.debug(sb.toString());
	  			if(sb.length()!=0){
	  				sResult = sb.toString();
	  			}
			}
			
			
	      }catch(Exception e) {
	    	  log.error(e.getMessage(), e);
	    	  // Reached when reading or splitting the context fails. For example, a missing column
	    	  // value makes split throw a NullPointerException, and the result is then only this
	    	  // message.
	    	  sResult = "\nBlad walidacji: " + e.getMessage();
	          }finally{
	        	  if (t!=null) SharkFunctions.ClearSharkTransaction(t);
			}
		return sResult;		
	}
}
