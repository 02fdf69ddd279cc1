/*
 * Validates the goods-receipt step of a workflow form. On activity przyjecie with action act1 it
 * rebuilds the receipt table from semicolon-separated column variables. It then refreshes each
 * waiting row against order data fetched through ZapotrzebowaniaController and checks the
 * quantity, date and receipt type entered on every row. With action act2 it only lets the task go
 * on when the dzialanie variable equals BLAD EKSPORTU. Column strings pass through check, which
 * pads them to equal length, and then through convertFromMapToListOfMaps, which turns them into
 * one map per row; variables are read through getValue. Validation stops at the first failed rule,
 * so the order of checks decides which message the user sees.
 */
package com.talrarex.util.extension.P0039.przyjecia.validators;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.servlet.extension.P0039.zapotrzebowania.ZapotrzebowaniaController;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Registered with the form framework through the CustomValidator annotation with whenToRun set to
 * NO_ERRORS. It keeps no state besides the logger, so each call works only from the form, its
 * process context and the controller lookups.
 */
@CustomValidator(whenToRun = CustomValidator.Situation.NO_ERRORS)
public class PrzyjeciaValidator implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(PrzyjeciaValidator.class);
	/**
	 * Dispatches on the activity definition id and then on the action name. Any other activity, or
	 * any other action within przyjecie, adds no error. activity_def_id is dereferenced first, so
	 * it must not be null.
	 */
	public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
        String activity_def_id = caf.getActivityDefId();
        String action_name = caf.getActionName();
        log.debug("PrzyjecieValidator: activity_def_id: " + activity_def_id + ", action_name: " + action_name);
        log.debug("params =" + params);
        
        if(activity_def_id.equals("przyjecie")) {
        	//zatwierdzenie linii do przyjęcia
        	if(action_name.equals("act1")) {
        		/*Sprawdzanie poprawności danych w tabeli przyjęcia*/
        		log.debug("przyjecie - zatwierdz");
        		/*Pobieranie danych z kontekstu*/     			    		
        		//przekonwertowanie kolumn do listy wierszy
        		List tabela =  convertFromMapToListOfMaps(caf, caf.getVariables(), new String[] {  
        																   "t2_numer_zapotrzebowania_sap", 
        																   "t2_numer_pozycji_sap", 
        																   "t2_numer_pz_sap",
        																   "t2_rok_przyjecia", 
        																   "t2_status_linii",
        																   "t2_ilosc_zamowienia",
        																   "t2_jednostka_zamowienia",
        																   "t2_numer_mpk_zamowienia",
        																   "t2_cena_jednostkowa_sap", 
        																   "t2_dostawca_sap",
        																   "t2_nip_dostawcy_sap",
        																   "t2_numer_dostawcy_sap",
        																   "t2_ilosc_przyjecia",
        																   "t2_wartosc", 
        																   "t2_data_przyjecia",
        																   "t2_typ_przyjecia",
        																   "t2_numer_linii_zamowienia_sap"}
        																   );
        		//sprawdzenie aktualności linii
        		boolean czyLinieAktualne = P0039przyjSprawdzenieAktualnosciLinii(caf, tabela, verr);
        		log.debug("CzyLinieAktualne = " + czyLinieAktualne);
        		
        		// Whether rows were refreshed or the lookup failed, an error is already recorded
        		// here. Stopping now keeps the per-row rules from running on values the user has
        		// not yet seen.
        		if(!czyLinieAktualne) {
        			return;
        		}
        		
        		int iloscLinii = tabela.size();
        		boolean czyCokolwiekPrzyjeto = false;
        		
        		// Taken once so every row is compared with the same instant. A date of today
        		// parses to that day's midnight, which is not after the current time, so today is
        		// accepted.
        		java.util.Date obecnaData = new java.util.Date();
        		log.debug("obecnaData = " + obecnaData);
    			for(int i = 0; i < iloscLinii; i++) {
    				Map wiersz = (Map) tabela.get(i);
        			
        			String statusLinii = wiersz.get("t2_status_linii").toString();
        			String sIloscZamowienia = wiersz.get("t2_ilosc_zamowienia").toString();
        			String sIloscPrzyjecia = wiersz.get("t2_ilosc_przyjecia").toString();
        			// An empty received quantity counts as 0, so the branches below see 0 instead
        			// of failing to parse. After this substitution sIloscPrzyjecia is never empty.
        			if(sIloscPrzyjecia == null || sIloscPrzyjecia.equals("")) {
        				sIloscPrzyjecia = "0.0";
        			}
        			
        			// Non-numeric text makes Float.parseFloat throw NumberFormatException, and
        			// validate does not catch it.
        			float iloscZamowienia = Float.parseFloat(sIloscZamowienia);
        			float iloscPrzyjecia = Float.parseFloat(sIloscPrzyjecia);
        			String typPrzyjecia = wiersz.get("t2_typ_przyjecia").toString();
        			String dataPrzyjecia = wiersz.get("t2_data_przyjecia").toString();
        			log.debug("statusLinii =" + statusLinii);
        			log.debug("iloscZamowienia =" + iloscZamowienia);
        			log.debug("iloscPrzyjecia =" + iloscPrzyjecia);
        			log.debug("typPrzyjecia =" + typPrzyjecia);
        			log.debug("dataPrzyjecia =" + dataPrzyjecia);
        			
        			/*Tworzenie obiektu Date z Stringa*/
        			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        			// Stays null when the text does not match yyyy-MM-dd, since the parse failure
        			// is only printed. The no-type branch uses this null to tell whether a date
        			// was entered.
        			Date dDataPrzyjecia = null;
					try {
						dDataPrzyjecia = dateFormat.parse(dataPrzyjecia);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					log.debug("dDataPrzyjecia =" + dDataPrzyjecia);
        			/*Obsługa przyjęcia dla każdej linii*/
        			if(statusLinii.equals("Oczekiwanie na przyjęcie")) {
        				/*Przyjęcie częściowe */
	        			if(typPrzyjecia.equals("Przyjęcie cząstkowe")) {
		        			// A partial receipt needs 0 < quantity < ordered quantity, plus a
		        			// non-empty date that is not after now. For example, ordered 10
		        			// accepts 9.5 but rejects 10 and 0.
		        			log.debug("Przyjęcie cząstkowe");
		        			/*Sprawdzanie czy podano ilość przyjęcia*/
		        			if(sIloscPrzyjecia == null || sIloscPrzyjecia == "" || iloscPrzyjecia <= 0) {
		        				verr.addGlobalError("Dla przyjęcia cząstkowego przyjmowana ilość musi być większa niż 0");
		        				return;
		        			}
		        			/*Sprawdzanie czy ilość przyjecia jest mniejsza niż ilość z zamówienia*/
		        			if(iloscPrzyjecia >= iloscZamowienia) {
		        				verr.addGlobalError("Ilość przyjęcia cząstkowego w linii " + (i+1) + " musi być mniejsza niż ilość z zamówienia.");
		        				return;
		        			}
		        			
		        			if(dataPrzyjecia == null || dataPrzyjecia.equals("")) {
		        				verr.addGlobalError("Należy uzupełnić daty przyjęcia towarów.");
		        				return;
		        			}
		        			/*Sprawdzanie czy data przyjęcia nie jest późniejsza niż obecna data*/
		        			
		        			if(dDataPrzyjecia.after(obecnaData)) {
		        				verr.addGlobalError("Data przyjęcia w linii " + (i+1) + " nie może być późniejsza niż obecna data.");
		        				return;
		        			}
		        			// Only a row that passed all of its rules marks the table as having
		        			// something to receive.
		        			czyCokolwiekPrzyjeto = true;
		        		}
		        		/*Przyjęcie całkowite*/
		        		else if(typPrzyjecia.equals("Przyjęcie całkowite")) {
		        			// A full receipt needs the quantity to equal the ordered quantity
		        			// exactly as floats, together with the same date rules as a partial
		        			// receipt. With ordered 10, both 10 and 10.0 match, but 9.99 does not.
		        			log.debug("Przyjęcie całkowite");
		        			/*Sprawdzanie czy podano ilość przyjęcia*/
		        			if(sIloscPrzyjecia == null || sIloscPrzyjecia == "" || iloscPrzyjecia < 0) {
		        				verr.addGlobalError("Przyjmowana ilość nie może być mniejsza niż 0");
		        				return;
		        			}
		        			/*Sprawdzanie czy ilość przyjecia jest równa ilości z zamówienia*/
		        			if(iloscPrzyjecia != iloscZamowienia) {
		        				verr.addGlobalError("Dla przyjęcia całkowitego w linii " + (i+1) + " przyjmowana ilość musi być równa ilości z zamówienia.");
		        				return;
		        			}
		        			/*Sprawdzanie czy podano datę przyjęcia*/
		        			if(dataPrzyjecia == null || dataPrzyjecia.equals("")) {
		        				verr.addGlobalError("Należy uzupełnić daty przyjęcia towarów.");
		        				return;
		        			}
		        			/*Sprawdzanie czy data przyjęcia nie jest późniejsza niż obecna data*/
		        			if(dDataPrzyjecia.after(obecnaData)) {
		        				verr.addGlobalError("Data przyjęcia w linii " + (i+1) + " nie może być późniejsza niż obecna data.");
		        				return;
		        			}
		        			czyCokolwiekPrzyjeto = true;
		        		}
		        		else if(typPrzyjecia.equals("Zamknięcie linii")) {
		        			// Closing a line needs an entered quantity of 0. Because a blank field
		        			// already became 0.0, leaving it blank is accepted.
		        			log.debug("zamkniecie linii");
		        			/*Sprawdzanie czy podano ilość przyjęcia*/
		        			if(sIloscPrzyjecia == null || sIloscPrzyjecia == "" || iloscPrzyjecia != 0) {
		        				verr.addGlobalError("Dla zamykanej linii ilość musi wynosić 0");
		        				return;
		        			} 	
		        			// With an ordered quantity of 0 the remote closed-state lookup is
		        			// skipped, and the row counts as handled as it is.
		        			if(iloscZamowienia == 0) {		        				
		        				/*Pominięcie sprawdzenia zamknięcia linii, gdy ilość zamówienia wynosi 0*/
		        				log.debug("Przepuszczenie zamkniecia lini");		        				
		        			}
		        			else {
		        				String zapotrzebowanieSap = (String)wiersz.get("t2_numer_zapotrzebowania_sap");
			        			String zapotrzebowanieLinia = (String)wiersz.get("t2_numer_pozycji_sap");
			        			// A failed lookup also returns false. In that case the user gets
			        			// the lookup error followed by the not-closed message.
			        			boolean czyLiniaFaktycznieZamknieta = P0039przyjecieSprawdzCzyLiniaZamknieta(caf, verr, zapotrzebowanieSap, zapotrzebowanieLinia);
			        			if(!czyLiniaFaktycznieZamknieta) {
			        				verr.addGlobalError("Linia nr " + zapotrzebowanieLinia + " w zapotrzebowaniu " + zapotrzebowanieSap + " nie jest zamknięta w Workflow.");			
			        				return;
			        			}
		        			}		        			
		        			czyCokolwiekPrzyjeto = true;
		        		}
        				else {
        					/*Sprawdzanie czy podano typ przyjęcia*/
	        				if(!sIloscPrzyjecia.equals("") && iloscPrzyjecia != 0) {
	        					// A waiting row with no recognised type must carry neither a
	        					// quantity nor a date. Since a blank quantity became 0.0, only a
	        					// non-zero quantity triggers this. Such rows pass but do not set
	        					// czyCokolwiekPrzyjeto.
	        					verr.addGlobalError("W linii " + (i+1) + " tabeli przyjęcia wpisano ilość przyjęcia, a nie podano typu przyjęcia.");
	        					return;
	        				}
	        				// A date counts as entered only when it parsed, so text that failed to
	        				// parse is not reported here.
	        				if(dDataPrzyjecia != null && dataPrzyjecia != "" ) {
	        					verr.addGlobalError("W linii " + (i+1) +  " tabeli przyjęcia wpisano datę przyjęcia, a nie podano typu przyjęcia.");
	        					return;
	        				}
        				}
        			}
    			}
    			// Rows in any other status are ignored entirely. A table where no waiting row
    			// passed one of the three typed branches is therefore rejected.
    			if(!czyCokolwiekPrzyjeto) {
    				verr.addGlobalError("Nie wybrano żadnej linii do przyjęcia.");
    				return;
    			}
        	}
        	//przekazanie porocesu do administratora
        	else if(action_name.equals("act2")) {
        		// act2 is allowed only when dzialanie holds exactly BLAD EKSPORTU. Any other
        		// value, including different letter case, blocks the hand-over.
        		String dzialanie = getValue(caf, "dzialanie");
        		log.debug("dzialanie = " + dzialanie);
        		if(!dzialanie.equals("BLAD EKSPORTU")) {
        			verr.addGlobalError("Zadanie można przesłać do Administratora tylko w przypadku, gdy przy ostatniej próbie przyjęcia wystąpił błąd.");
        			return;
        		}
        	}
        }
	}
	
	/**
	 * Compares every row waiting for receipt with current order-line data and updates unit, price
	 * and quantity in the list rows when they differ. It returns false, with a global error, when
	 * any row changed or a lookup did not return exactly one record. Otherwise it returns true.
	 */
	boolean P0039przyjSprawdzenieAktualnosciLinii(CustomActivityForm caf, List tabelka, ValidationErrors verr) {
		log.debug("********** P0039przyjSprawdzenieAktualnosciLinii **********");
		// Kept across the loop so that all changed rows are updated before a single summary error
		// is reported.
		boolean czyUaktualnionoDane = false;
		int iloscLini = tabelka.size();
		log.debug("ilosc lini = " + iloscLini);
		int i;
		for(i = 0; i<iloscLini; i++) {
			log.debug("P0039przyjSprawdzenieAktualnosciLinii = " + i);
			Map wiersz = (Map) tabelka.get(i);
			log.debug("OK");
			String statusLinii = wiersz.get("t2_status_linii").toString();
			log.debug("status lini = " + statusLinii);
			if(statusLinii.equals("Oczekiwanie na przyjęcie")) {
				log.debug("Oczekiwanie na przyjęcie");
				String line = wiersz.get("t2_numer_linii_zamowienia_sap").toString();
				log.debug("line = " + line);
				
				if(line==null) {
					/*brak numeru linii - nie ma czego sprawdzać*/
					return true;
				}
				
				String jednostkaZamowienia = wiersz.get("t2_jednostka_zamowienia").toString();
				float cenaZamowienia = Float.parseFloat(wiersz.get("t2_cena_jednostkowa_sap").toString());
				float iloscZamowieniaWLinii = Float.parseFloat(wiersz.get("t2_ilosc_zamowienia").toString());
				// Already-received quantities are added back so the sum can be compared with the
				// order line's total quantity. For example, a waiting row of 6 plus received rows
				// of 4 gives 10.
				float sumaPrzyjec = P0039przyjSumujPrzyjeteIlosci(tabelka, line);
				
				float iloscZamowienia = iloscZamowieniaWLinii + sumaPrzyjec;
				
				log.debug("cenaZamowienia = "  + cenaZamowienia);
				log.debug("iloscZamowieniaWLinii = " + iloscZamowieniaWLinii);
				log.debug("sumaPrzyjec = " + sumaPrzyjec);
				log.debug("iloscZamowienia = " + iloscZamowienia);
				/*pobranie numeru zamówienia*/
				String number = getValue(caf, "numer_zamowienia");
				log.debug("number = " + number);
				
				/*pobranie aktualnych danych linii zamówienia*/
        		ZapotrzebowaniaController zc = new ZapotrzebowaniaController();
        		// The order number comes from the numer_zamowienia variable. The row's own unit is
        		// passed along with the line number.
        		List<Map<String,String>> data =zc.P0039GetPurchaseLineJson(number, line, jednostkaZamowienia);
        		log.debug("OK");
        			        		
        		// Zero or several matches are treated as a lookup failure and end the check at
        		// once, so later rows are not examined.
        		if( data.size() == 1) {
        			Map jr = data.get(0);
    				float kolIlosc = Float.parseFloat(jr.get("ilosc").toString());
    				float kolCena = Float.parseFloat(jr.get("cena").toString());
    				String kolJednostka = jr.get("jednostka").toString();
    				log.debug("kolIlosc = " + kolIlosc);
    				log.debug("kolCena = " + kolCena);
    				log.debug("kolJednostka = " + kolJednostka);
    				log.debug("iloscZamowienia = " + iloscZamowienia);
    				// Price is compared exactly as a float and unit as a string. Quantities are
    				// compared as P0039Tools.format2 strings, so they match whenever their
    				// formatted text is equal.
    				if(kolCena != cenaZamowienia || !P0039Tools.format2((double) kolIlosc).equals(P0039Tools.format2((double) iloscZamowienia)) || !kolJednostka.equals(jednostkaZamowienia)) {
    					/*Aktualizowanie danych w tabeli*/
    					wiersz.put("t2_jednostka_zamowienia", kolJednostka);
    					wiersz.put("t2_cena_jednostkowa_sap", kolCena);
    					// Stores the still-open part of the line. If the order line now holds 12
    					// and 4 was received, the row becomes 8. Price and quantity are stored as
    					// Float objects, not strings.
    					wiersz.put("t2_ilosc_zamowienia", kolIlosc - sumaPrzyjec);
    					tabelka.set(i, wiersz);
    					/*Zmienione dane użytkownik musi zweryfikować, dlatego zwracany jest false*/
    					czyUaktualnionoDane = true;
    				}
        		}
        		else {
        			verr.addGlobalError("Wystąpił błąd przy sprawdzaniu uaktualnień dla linii " + line + " zamówienia " + number + ". Spróbuj ponownie.");
        			return false;
    			}	        
			}
		}
		// One message covers every refreshed row, and false makes validate stop so the user can
		// review the updated values.
		if(czyUaktualnionoDane) {
			verr.addGlobalError("Zmieniły się dane przyjmowanego zamówienia w SAP. Tabela zamówienia została zaktualizowana. Zweryfikuj poprawność danych dotyczących przyjęcia.");
			return false;
		}
		return true;
	}
	
	/**
	 * Turns column-wise values into row maps. Each colIDs entry names a variable holding one
	 * semicolon-separated value per row. Columns are first padded by check so that they all split
	 * into the same count.
	 */
	public static List<Map<String, String>> convertFromMapToListOfMaps(CustomActivityForm caf, Map<String, String> contextMap, String[] colIDs) {
		log.debug("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
		List results = new ArrayList<Map<String, String>>();
		try {
			
			contextMap = check(caf, contextMap, colIDs);			
			List help = new ArrayList();
							
			int counter = 0;				
			for (int i = 0; i < colIDs.length; i++) {									
	            String val = (String)contextMap.get(colIDs[i]);
	            if (val == null) {
	            	log.debug(colIDs[i]+ " ==  null");
	            	val = getValue(caf, colIDs[i]);
	            	log.debug("val = " + val);
	            }
	            // A limit of -1 keeps trailing empty elements, so a column a;; yields three
	            // values, not one.
	            String[] tab = val.toString().split(";",-1);
	            for (int j = 0; j < tab.length; j++) {
	                help.add(tab[j]);                    
	            }      	            
	        }      
			
			// help holds the columns one after another, so column j of row i sits at counter*j +
			// i. With columns a;b and 1;2, help is a,b,1,2 and counter is 2, giving rows {a,1} and
			// {b,2}.
			counter = help.size() / colIDs.length;
			for (int i = 0; i < counter; i++) {
	            Map row = new HashMap();
	            for (int j = 0; j < colIDs.length; j++) {
	                row.put(colIDs[j], (String)help.get((counter*j) + i));
	            }	           
	            // A row whose values are all empty strings is dropped, so blank table lines never
	            // reach the validation rules.
	            boolean bRecordIsEmpty = true;	            
	            for(Iterator rowIter = row.keySet().iterator(); rowIter.hasNext();  ) {
	            	String key = (String)rowIter.next();
	            	String value = (String)row.get(key);
	            	if(!value.equals("")) {
	            		bRecordIsEmpty = false;
	            		break;
	            	}
	            }	          
	            if(!bRecordIsEmpty) {
	            	results.add(row);
	            }	            
	        }	        
		}
		catch (Exception e) {
        	// Any exception, including a column that is missing from both the form variables and
        	// the process context, is logged. The rows gathered so far are still returned.
        	log.error(e.getMessage(), e);
        }	
        return results;
	}
	/*uzupełnia kolumny separatorami ";" tak, aby wszystkie miały tyle samo elementów*/
	public static Map<String, String> check(CustomActivityForm caf, Map<String, String> Map1, String[] colIDs) {
		log.trace("************************* check(Map<String, Object>, String[]) ********************");
		// max is the largest element count over all columns. It becomes the length every column is
		// padded to.
		int max = 0;
		int i = 0;
		try {			
			for (i = 0; i < colIDs.length; i++) {							
	            String val = (String)Map1.get(colIDs[i]);
	            if (val == null) {
	            	log.debug(colIDs[i]+ " ==  null");
	        		val = getValue(caf, colIDs[i]);
	            }
	            // This overrides the value read from Map1, so max is always measured on what
	            // getValue returns for the column.
	            val = getValue(caf, colIDs[i]);
	            log.debug("val = " + val.toString());
	            String[] tab = val.toString().split(";",-1);
	                if (max < tab.length) {
	                    max = tab.length;
	                }	            
	        }	
			int counter = 0;			
			for (int i1 = 0; i1 < colIDs.length; i1++) {
				String val = (String)Map1.get(colIDs[i1]);
	            if (val == null) {
	            	log.debug(colIDs[i1]+ " ==  null");
	        		val = getValue(caf, colIDs[i1]);
	            }
				String[] tab = val.toString().split(";",-1);				
				// Appends one separator per missing element and stores the value back in Map1.
				// With max 3, a value of a becomes a;;, which splits into three elements.
				for (counter = tab.length; counter < max; counter++) {
					val = val + ";";
					Map1.put(colIDs[i1], val);
				}				
			}
		}
		catch (Exception e) {
        	log.error(e.getMessage(), e);
        }	
        return Map1;	
	}
	
	/**
	 * Reads a variable from the form first and falls back to the process context of the form's
	 * process. A variable absent from both yields null.
	 */
	private static String getValue(CustomActivityForm caf, String idx) {
        String value = (String) caf.getVariables().get(idx);
        if (value == null) {
            final ProcessService ps = ServiceFactory.getProcessService();
            final Map ctx = ps.getProcessContext(caf.getProcessId());
            value = (String) ctx.get(idx);
        }
        return value;
    }
	
	/**
	 * Adds up the received quantities of rows that share the given order line number and are no
	 * longer waiting for receipt. Blank quantities count as 0.
	 */
	float P0039przyjSumujPrzyjeteIlosci(List tabelka, String linia) {
		log.debug("********* P0039przyjSumujPrzyjeteIlosci **********");
		int iloscLini = tabelka.size();
		int i;
		float sum = 0;
		for(i = 0; i<iloscLini; i++) {
			log.debug("P0039przyjSumujPrzyjeteIlosci = " + i);
			Map wiersz = (Map) tabelka.get(i);
			String line = wiersz.get("t2_numer_linii_zamowienia_sap").toString();
			log.debug("line = " + line);
			if(line.equals(linia)) {
				String sPrzyjecieWLinii = wiersz.get("t2_ilosc_przyjecia").toString();
				log.debug("sPrzyjecieWLinii = " + sPrzyjecieWLinii);
				if(sPrzyjecieWLinii == null || sPrzyjecieWLinii.equals("")) {
					log.debug("IF");
					sPrzyjecieWLinii = "0.0";
				}
				log.debug("sPrzyjecieWLinii = " + sPrzyjecieWLinii);
				float przyjecieWLinii = Float.parseFloat(sPrzyjecieWLinii);
				log.debug("OK");
				/*Sumuj ilości przyjęcia tylko dla linii, które nie oczekują już na przyjęcie*/
				String statusLinii = wiersz.get("t2_status_linii").toString();
				log.debug("statusLinii = " + statusLinii);
				// Waiting rows are skipped because their entered quantity has not been received
				// yet.
				if(!statusLinii.equals("Oczekiwanie na przyjęcie")) {
					sum += przyjecieWLinii;
					log.debug("sum = " + sum);
				}
			}
		}
		return sum;
	}
	
	/*Pobranie czy linia jest zamknięta*/
	boolean P0039przyjecieSprawdzCzyLiniaZamknieta(CustomActivityForm caf, ValidationErrors verr, String zapotrzebowanieSap, String zapotrzebowanieLinia) {
		// The activity id is only logged and plays no part in the result.
		String sActivityId = getValue(caf, "activityId");
	    log.debug("activityId = " + sActivityId);
	    
	    ZapotrzebowaniaController zc = new ZapotrzebowaniaController();
	    // The answer is read from the response's message entry, which must be present.
	    Map<String, Object> response = zc.P0039CheckIfOrderClosed(zapotrzebowanieSap, zapotrzebowanieLinia);
	    String wynik =  response.get("message").toString();
	    log.debug("wynik = " + wynik);
	    
	    // The message is compared with the literals TRUE and FALSE. When neither comparison holds,
	    // the message is appended to a global error and the line is treated as not closed.
	    if(wynik == "TRUE") return true;
	    if(wynik == "FALSE") return false;
	    
	    verr.addGlobalError("Wystąpił błąd podczas sprawdzania czy linia zapotrzebowania jest zamknięta.\n"  + wynik);
		return false;
	}
}
