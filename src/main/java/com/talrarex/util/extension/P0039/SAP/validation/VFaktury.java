/*
 * Checks an invoice's fields from a workflow activity's context and returns either "OK" or a
 * newline-separated list of field labels with their error texts. The single static method reads
 * each value from the context map and passes it to a DataCheck validator, which signals success
 * with an empty string. Country, payment form, currency and payment terms also go to a
 * SelectMethods lookup whose answer must match the entered value. Every failure is appended to one
 * buffer, so all problems are reported together rather than stopping at the first.
 */
package com.talrarex.util.extension.P0039.SAP.validation;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0039.SAP.SAPDataTable.TableMethods.SelectMethods;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class VFaktury {
	private static Logger log = Logger.getLogger(VFaktury.class);
	/**
	 * Returns "OK" only when no check appended anything. Otherwise the text starts with a newline
	 * and holds one "\nLabel: message" pair per failed field. Any exception ends the checks early,
	 * including a ClassCastException when a context value has an unexpected type, but the text
	 * gathered so far plus the exception message is still returned.
	 */
	public static String ValidationFields(String sProcessId, String sActivityId ){
		String sResult = "";
		// Declared outside the try so the finally block can decide the result from whatever was
		// collected, even after an exception.
		StringBuffer sb = new StringBuffer();
		SharkTransaction t = null;
		try {				
			ActivityService as = ServiceFactory.getActivityService();
			Map<String, Object> processContextMap = as.getActivityContext(sProcessId, sActivityId);
						
			String DataFaktury = (String)processContextMap.get("data_wystawienia_faktury");
			String FormaPlatnosci = (String)processContextMap.get("forma_platnosci");
			String JednGosp = (String)processContextMap.get("jednostka_gospodarcza");
			String KodPoczt = (String)processContextMap.get("kod_pocztowy");
			String Korekta = (String)processContextMap.get("typ_faktury");
			String Kraj = (String)processContextMap.get("kraj");
			// The amounts are stored as Double rather than String and are turned into text for
			// isValidNumber. A missing amount becomes the text "null" through
			// String.valueOf(Object).
			Double dKwotaBrutto = (Double)processContextMap.get("wartosc_brutto");
			Double dKwotaNetto = (Double)processContextMap.get("wartosc_netto");
			String KwotaBrutto = String.valueOf(dKwotaBrutto);
			String KwotaNetto = String.valueOf(dKwotaNetto);
			String Miasto = (String)processContextMap.get("miasto");
			String NazwaDostawcy = (String)processContextMap.get("nazwa_dostawcy");
			String NIP = (String)processContextMap.get("nip_dostawcy_sap");
			String NrFakturyMPM = (String)processContextMap.get("nr_faktury");
			String NrRefFaktury = (String)processContextMap.get("nr_faktury_korygowanej");
			String Ulica = (String)processContextMap.get("ulica");
			String Waluta = (String)processContextMap.get("waluta");
			String WarunkiPlatnosci = (String)processContextMap.get("warunek_platnosci");
			String Zaliczka = "";
			String sPattern = "yyyy-MM-dd";
			String sTempMessage = "";
				log.debug("Rozpoczynam walidacje pol na formularzu");
				log.debug(DataFaktury);
				sTempMessage = DataCheck.isValidDate(DataFaktury, sPattern);
				if(!sTempMessage.equals("")){
					sb.append("\nData faktury: ");
					sb.append(sTempMessage);
				}
				log.debug(KodPoczt);
				sTempMessage = DataCheck.isValidString(KodPoczt);
				if(!sTempMessage.equals("")){
					sb.append("\nKodPoczt: ");
					sb.append(sTempMessage);
				}
				log.debug(Kraj);
				sTempMessage = DataCheck.isValidString(Kraj);
				// Two stages: the lookup runs only when the basic check passes. Its return counts
				// as success only when it equals the entered value ignoring case, and any other
				// return is itself used as the error text.
				if(sTempMessage.equals("")){
					sTempMessage = SelectMethods.pobierzKraj(Kraj);
					if(!sTempMessage.equalsIgnoreCase(Kraj)){
						sb.append("\nKraj: ");
						sb.append(sTempMessage);
					}
				}else{
					sb.append("\nKraj: ");
					sb.append(sTempMessage);
				}
				log.debug(Miasto);
				sTempMessage = DataCheck.isValidString(Miasto);
				if(!sTempMessage.equals("")){
					sb.append("\nMiasto: ");
					sb.append(sTempMessage);
				}
				log.debug(NazwaDostawcy);
				sTempMessage = DataCheck.isValidString(NazwaDostawcy);
				if(!sTempMessage.equals("")){
					sb.append("\nNazwaDostawcy: ");
					sb.append(sTempMessage);
				}
				log.debug(NIP);
				sTempMessage = DataCheck.isValidString(NIP);
				if(!sTempMessage.equals("")){
					sb.append("\nNIP: ");
					sb.append(sTempMessage);
				}
				log.debug(Ulica);
				sTempMessage = DataCheck.isValidString(Ulica);
				if(!sTempMessage.equals("")){
					sb.append("\nUlica: ");
					sb.append(sTempMessage);
				}
				log.debug(FormaPlatnosci);
				sTempMessage = DataCheck.isValidString(FormaPlatnosci);
				if(sTempMessage.equals("")){
					sTempMessage = SelectMethods.pobierzFormePlatnosci(FormaPlatnosci);
					if(!sTempMessage.equalsIgnoreCase(FormaPlatnosci)){
						sb.append("\nForma płatności: ");
						sb.append(sTempMessage);
					}
				}else{
					sb.append("\nForma płatności: ");
					sb.append(sTempMessage);
				}
           
				log.debug(JednGosp);
				sTempMessage = DataCheck.isValidString(JednGosp);
				if(!sTempMessage.equals("")){
					sb.append("\nJednGosp: ");
					sb.append(sTempMessage);
				}
				log.debug(Korekta);
				sTempMessage = DataCheck.isValidString(Korekta);
				if(!sTempMessage.equals("")){
					sb.append("\nKorekta: ");
					sb.append(sTempMessage);
				}
				log.debug(KwotaBrutto);
				sTempMessage = DataCheck.isValidNumber(KwotaBrutto);
				if(!sTempMessage.equals("")){
					sb.append("\nKwotaBrutto: ");
					sb.append(sTempMessage);
				}
				
				log.debug(KwotaNetto);
				sTempMessage = DataCheck.isValidNumber(KwotaNetto);
				if(!sTempMessage.equals("")){
					sb.append("\nKwotaNetto: ");
					sb.append(sTempMessage);
				}
				
				log.debug(NrFakturyMPM);
				sTempMessage = DataCheck.isValidString(NrFakturyMPM);
				if(!sTempMessage.equals("")){
					sb.append("\nNrFakturyMPM: ");
					sb.append(sTempMessage);
				}
				log.debug(NrRefFaktury);
				sTempMessage = DataCheck.isValidString(NrRefFaktury);
				if(!sTempMessage.equals("")){
					sb.append("\nNrRefFaktury: ");
					sb.append(sTempMessage);
				}
			
				log.debug(Waluta);
				sTempMessage = DataCheck.isValidString(Waluta);
				if(sTempMessage.equals("")){
					sTempMessage = SelectMethods.pobierzWalute(Waluta);
					// Unlike the country and payment form checks, this comparison is
					// case-sensitive, so a lookup answer that differs only in case is reported as
					// an error.
					if(!sTempMessage.equals(Waluta)){
						sb.append("\nWaluta: ");
						sb.append(sTempMessage);
					}
				}else{
					sb.append("\nWaluta: ");
					sb.append(sTempMessage);
				}
				log.debug(WarunkiPlatnosci);
				sTempMessage = DataCheck.isValidString(WarunkiPlatnosci);
				if(sTempMessage.equals("")){
					// try the code without leading zeros first, then as entered
					String WarunkiPlatnosci2 = WarunkiPlatnosci.replaceFirst("^[0]*", "");
					log.debug(WarunkiPlatnosci2);
					// Example: "0030" is looked up as "30" first, and "0030" is tried only if that
					// answer differs from "30". An error is appended only when both lookups fail.
					// An all-zero code such as "000" is first looked up as an empty string.
					sTempMessage = SelectMethods.pobierzWarunekPlatnosci(WarunkiPlatnosci2);
					if(!sTempMessage.equalsIgnoreCase(WarunkiPlatnosci2)){
						sTempMessage = SelectMethods.pobierzWarunekPlatnosci(WarunkiPlatnosci);
						if(!sTempMessage.equalsIgnoreCase(WarunkiPlatnosci)){
							sb.append("\nWarunkiPlatnosci: ");
							sb.append(sTempMessage);
						}
					}
				}else{
					sb.append("\nWarunkiPlatnosci: ");
					sb.append(sTempMessage);
				}

				log.debug(Zaliczka);
				sTempMessage = DataCheck.isValidString(Zaliczka);
				if(!sTempMessage.equals("")){
					sb.append("\nZaliczka: ");
					sb.append(sTempMessage);
				}
			
		} catch(Exception e) {
			  // Appends after any checks already collected, so the finally block sees a non-empty
			  // buffer and never returns "OK" after an exception.
			  log.error(e.getMessage(), e);
			  sb.append("\nBlad walidacji: ");
			  sb.append(e.getMessage());
	  }finally{
		  log.debug("zakonczono sprawdzanie pol wysylanych do sap");
		  log.debug(sb.toString());
		  if(sb.length()!=0){
			  log.debug("znaleziono blad w polach wysylanych do SAP");
			  sResult = sb.toString();
		  }else{
			  log.debug("wszystkie pola wysylane do SAP wypelnione prawidlowo");
			  sResult = "OK";
		  }
			log.debug("Wyczyszczenie transakcji");
				if (t!=null) SharkFunctions.ClearSharkTransaction(t);
			log.debug("Zamykanie transakcji zakonczone");
	  }
		return sResult;
	}
}
