/*
 * Validates a procurement-request workflow form when the user submits an action. It dispatches on
 * the activity definition id and the action name to a set of checks, and each failure is recorded
 * as a global error in the ValidationErrors object. The checks cover: an explanation when the
 * request is flagged as an emergency; required fields and a positive unit price in each cost-table
 * row; whether the "Zapas" group is mixed with other groups; supplier data compared with a record
 * fetched through ZapotrzebowaniaController; the acceptance column for rows assigned to the
 * current user; and required task comments. Early returns end validation for the call, so the
 * order of checks decides which errors the user sees.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.validators;

import com.talrarex.util.extension.ValidatorTools;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.servlet.extension.agri.zapotrzebowania.ZapotrzebowaniaController;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(whenToRun = CustomValidator.Situation.NO_ERRORS)
public class ZapotrzebowaniaValidator implements CustomValdadorFormValidator {

	private static Logger log = Logger
			.getLogger(ZapotrzebowaniaValidator.class);

	/**
	 * The activity blocks are separate ifs rather than else-ifs, but an id can equal only one of
	 * the strings, so at most one block runs. Errors accumulate in verr across checks. An unknown
	 * activity id or action name adds no error.
	 */
	@Override
	public void validate(CustomActivityForm caf, ValidationErrors verr,
			CustomParameter... params) {

		String activity_def_id = caf.getActivityDefId();
		String action_name = caf.getActionName();
		
		//Pobranie nazwy użytkownika wykonującego zadanie
		UserService us = ServiceFactory.getUserService();
		// The performer's user name is looked up for every activity, but it is only read in the
		// acceptance block to select that user's rows.
		String sOsobaWykonujacaZadanie = us.getUser(caf.getUserId()).getUserName();

		log.debug("ZapotrzebowaniaValidator: activity_def_id: "
				+ activity_def_id + ", action_name: " + action_name
				+ ", params: " + params);

		// tworzenie
		if (activity_def_id.equals("tworzenie")) {

			// zatwierdz
			if (action_name.equals("act1")) {
				// The emergency check runs first, and a missing explanation returns at once, so
				// table and supplier errors are not reported in the same pass.
				if (!sprawdzZapotrzebowanieAwaryjne(caf, verr)) {
					return;
				}
				// This helper has the opposite sense to the others: true means the mixing error
				// was added, and validation stops.
				if (sprawdzTabeleKosztowCzyZapasPomieszany(caf, verr)) {
					return;
				}

				 // Each map in the list is one table row, keyed by the column ids given here.
				 List<Map<String, String>> tabela =
				 ValidatorTools.convertFromMapToListOfMaps(caf,
				 caf.getVariables(), new String[] {"t1_opis_pozycji","t1_indeks",
				 "t1_jednostka", "t1_ilosc", "t1_numer", "t1_typ_dekretacji",
				 "t1_szacunkowa_cena_jednostkowa",
				 "t1_szacunkowa_wartosc","t1_data_dostawy",
				 "t1_grupa_dekretacji"});
				
				// An incomplete row returns immediately, which also skips the supplier check.
				// Price errors, by contrast, accumulate. For example, if row 1 has price 0 and row
				// 2 lacks a unit, both errors are reported and row 3 is never checked.
				for(int i = 0; i < tabela.size(); i++){
		            Map<String,String> wiersz = tabela.get(i);
		            
		            String opisPozycji = wiersz.get("t1_opis_pozycji");
		            String sIndeks= wiersz.get("t1_indeks");
		            String jednostka = wiersz.get("t1_jednostka");
		            String ilosc = wiersz.get("t1_ilosc");
		            String nrMpk = wiersz.get("t1_numer");
		            log.debug("t1_numer: "+nrMpk);
		            String typDekretacji = wiersz.get("t1_typ_dekretacji");
		            log.debug("t1_typ_dekretacji: "+typDekretacji);
		            String szacunkowaCenaJednostkowa = wiersz.get("t1_szacunkowa_cena_jednostkowa");
		            log.debug("t1_cena_jend: "+szacunkowaCenaJednostkowa);
		            String szacunkowaWartosc = wiersz.get("t1_szacunkowa_wartosc");
		            log.debug("t1_wartosc: "+szacunkowaWartosc);
		            String grupa_dekretacji = wiersz.get("t1_grupa_dekretacji");
		            String t1_data_dostawy = wiersz.get("t1_data_dostawy");
		            		    	
		            // Only the description depends on the group; every other listed field is
		            // required in every row.
		            if(wymogOpisuPozycjiGdyNieZapas(opisPozycji, grupa_dekretacji) 
		            		|| ValidatorTools.isNullOrEmpty(sIndeks)
		            		|| ValidatorTools.isNullOrEmpty(jednostka)
		            		|| ValidatorTools.isNullOrEmpty(ilosc) 
		            		|| ValidatorTools.isNullOrEmpty(nrMpk) 
		            		|| ValidatorTools.isNullOrEmpty(typDekretacji) 
		            		|| ValidatorTools.isNullOrEmpty(szacunkowaCenaJednostkowa)
		            		|| ValidatorTools.isNullOrEmpty(szacunkowaWartosc)
		            		|| ValidatorTools.isNullOrEmpty(t1_data_dostawy)){
		            	verr.addGlobalError("W wierszu nr "+(i+1)+" tabeli zapotrzebowania "
		            		+ "nie uzupełniono wszystkich wymaganych pozycji");
		            	return;
		            }
		            
		            // This is reached only after the price string was found non-empty. A price of
		            // 0 or -5 adds an error but the loop continues.
		            Double dSzacunkowaCenaJednostkowa = ValidatorTools.parseDouble(szacunkowaCenaJednostkowa);
		            if(dSzacunkowaCenaJednostkowa<=0.0)
		            {
		            	verr.addGlobalError("Cena jednostkowa w wierszu "+(i+1)+" tabeli jest niepoprawna.");
		            }
		        }
				
				// An empty supplier number, or exactly the value 11022, skips all supplier checks.
				String nrDostawcySAP = ValidatorTools.getValueStr(caf, "numer_dostawcy_sap");
				if(ValidatorTools.isNullOrEmpty(nrDostawcySAP) || "11022".equals(nrDostawcySAP)){
					//Nie trzeba nic sprawdzac - brak numeru dostawcy SAP
					}
				else
				{
					//Podano numer dostawcy SAP - sprawdzenie danych dostawcy
					String sNip = ValidatorTools.getValueStr(caf, "nip_dostawcy");
					log.debug("sNip = "+sNip);
					
					String sNazwa = ValidatorTools.getValueStr(caf, "nazwa_dostawcy");
					
					String sMiasto = ValidatorTools.getValueStr(caf, "miasto");
					String sKod = ValidatorTools.getValueStr(caf, "kod_pocztowy");
					String sUlica = ValidatorTools.getValueStr(caf, "ulica");
					String sKraj = ValidatorTools.getValueStr(caf, "kraj");
					
	    			log.debug("Pobieranie dostawcy z SAP ");
	    			// The supplier lookup runs before the NIP test below, so it happens even when
	    			// that test then skips the comparison.
	    			ZapotrzebowaniaController zc = new ZapotrzebowaniaController();
	    			Map<String, Object> zwrotka = zc.GetContractorByNumber(nrDostawcySAP);
	    			log.debug("zworotka.size = "+String.valueOf(zwrotka.size()));
	    			
	    			// An empty NIP on the form disables the comparison entirely, whatever the
	    			// lookup returned.
	    			if(sNip.equals("")){
	    				//nie podano NIP - brak walidacji
	    				log.debug("Zostawca nie zostal wpisany");
	    			}
	    			else if(zwrotka.size() == 1)
	    			{
	    				//jednoelementowa odpowiedź oznacza błąd
	    				verr.addGlobalError("Wystąpił błąd podczas sprawdzania danych dostawcy");
	    			}
	    			else
	    			{
	    				// Values are turned into text, so a missing value that prints as "null" is
	    				// normalized to an empty string below, which then matches an empty form
	    				// field.
	    				String sWynikNip = zwrotka.get("nip").toString();
	    				log.debug("ZapotrzbowaniaValidators *** NIP= "+sWynikNip);
	    				
	    				String sWynikNazwa = zwrotka.get("nazwa").toString();
	    				String sWynikMiasto = zwrotka.get("miasto").toString();
	    				String sWynikKod = zwrotka.get("kod").toString();
	    				String sWynikUlica = zwrotka.get("ulica").toString();
	    				String sWynikKraj = zwrotka.get("kraj").toString();
	    				//wartość "null" traktowana jako ""
	    				if(sWynikNip.equals("null")){sWynikNip = "";}
	    				if(sWynikNazwa.equals("null")){sWynikNazwa = "";}
	    				if(sWynikMiasto.equals("null")){sWynikMiasto = "";}
	    				if(sWynikKod.equals("null")){sWynikKod = "";}
	    				if(sWynikUlica.equals("null")){sWynikUlica = "";}
	    				if(sWynikKraj.equals("null")){sWynikKraj = "";}
	    				
	    				// All six fields must match exactly and case-sensitively. For example, a
	    				// form city "Poznan" against "POZNAN" from the lookup fails, and the whole
	    				// record is shown.
	    				if (!sWynikNip.equals(sNip) 
	    						|| !sWynikNazwa.equals(sNazwa)
	    						|| !sWynikMiasto.equals(sMiasto)
	    						|| !sWynikKod.equals(sKod)
	    						|| !sWynikKraj.equals(sKraj)
	    						|| !sWynikUlica.equals(sUlica)){
	    					log.debug("Dane dostawcy roznia sie");
		    				// The message lists the looked-up values so the user can copy them
		    				// into the form.
		    				verr.addGlobalError("Wprowadzone dane dla dostawcy o numerze "+nrDostawcySAP+" są nieprawidłowe "
		    						+ "Dane z bazy SAP:\n"
		    						+ "NIP: "+sWynikNip+"\n"
		    						+ "Nazwa: "+sWynikNazwa+"\n"
		    						+ "Miasto: "+sWynikMiasto+"\n"
		    						+ "Kod pocztowy: "+sWynikKod+"\n"
		    						+ "Ulica: "+sWynikUlica+"\n"
		    						+ "Kraj: "+sWynikKraj);
	    				}
	    				
	    			}
				}
				
			} 
			// konsultacja
			if (action_name.equals("act2")) {
				// Consultation requires the emergency explanation first. The consultant field and
				// the comment are then checked independently, so both errors can appear together.
				if (!sprawdzZapotrzebowanieAwaryjne(caf, verr)) {
					return;
				}

				// sprawdzenie komentarza i upewnienie sie ze jest zapisany
				log.debug("konsulatacja");
				
				String sOsoba = ValidatorTools.getValueStr(caf,"konsultujacy");
				if(sOsoba == null || sOsoba.length() < 1){
					log.debug("brak konsultujacego");
					verr.addGlobalError("Proszę uzupełnić pole 'Konsultujący'");
				}
				log.debug("sprawdzenie komentarza");
				// The comment requirement is delegated to ValidatorTools together with the message
				// shown to the user.
				ValidatorTools.sprawdzKomentarz(caf, verr,
					"Proszę podać zapytanie w postaci komentarza do zadania.");
			}
			
			// zwrot do poprawy
			if (action_name.equals("act3")) {

				ValidatorTools.sprawdzKomentarz(caf, verr,
						"Proszę podać uzasadnienie w postaci komentarza do zadania.");
			}

			// This is logged for every action in this activity unless an earlier return fired,
			// whether or not errors were added.
			log.debug("Walidacja zakonczona sukcesem");
		}

		// akceptacja
		if (activity_def_id.equals("akceptacja")) {
			// zatwierdz
			if (action_name.equals("act1")) {
				
				// czyWypelnione becomes false at the first empty acceptance among the user's rows;
				// czyIstniejeOdrzucona records any "Odrzucam" among them.
				boolean czyWypelnione = true;
				boolean czyIstniejeOdrzucona = false;
				
				String[] ids = new String[] {"t1_akceptacja","t1_akceptujacy_login"};
				List<Map<String, String>> tab = ValidatorTools.convertFromMapToListOfMaps(caf,caf.getVariables(), ids);
			
				// Rows whose approver login differs from the performer's name are ignored. For
				// example, with the current user userA and rows (userA, accept), (userB, empty),
				// (userA, "Odrzucam"), row 2 is skipped, the rejection flag is set and a comment
				// is required.
				for(int i = 0; i < tab.size(); i++) {					
					Map<String, String> wiersz = tab.get(i);
					String sAkceptujacyLogin = wiersz.get("t1_akceptujacy_login").toString();
					String sAkceptacja = wiersz.get("t1_akceptacja").toString();
					if(sAkceptujacyLogin.equals(sOsobaWykonujacaZadanie)){
						if(sAkceptacja.equals("")){
							czyWypelnione = false;
							break;
						}
						else{
							if(sAkceptacja.equals("Odrzucam")){
								czyIstniejeOdrzucona = true;
							}
						}
						
					}
					
					
		        }
					
				// An unfilled row takes precedence: returning here skips the rejection-comment
				// check.
				if(!czyWypelnione){
					verr.addGlobalError("Proszę uzupełnić kolumnę  'Akceptacja' wszystkich dostępnych linii tabeli.");
					return;
				}
				if(czyIstniejeOdrzucona){
					ValidatorTools.sprawdzKomentarz(caf, verr, "Proszę podać uzasadnienie odrzucenia linii w postaci komentarza do zadania.");
				}
			}
			
			if (action_name.equals("act2")) {
				//sprawdzenie czy pole osoba jest uzupelnione
				// getValueStr - pobiera wartosc i zwraca do walidacji
				String sOsoba = ValidatorTools.getValueStr(caf,"konsultujacy");
				// This is the same consultant requirement as in the creation activity, expressed
				// with isNullOrEmpty.
				if (ValidatorTools.isNullOrEmpty(sOsoba)) {
					verr.addGlobalError("Proszę uzupełnić pole 'Konsultujący'");
				}
				
				// sprawdzenie komentarza i upewnienie sie ze jest zapisany
				ValidatorTools.sprawdzKomentarz(caf, verr,"Proszę podać zapytanie w postaci komentarza do zadania.");
			}
			
			// zwrot do poprawy
			if (action_name.equals("act3")) {

				ValidatorTools.sprawdzKomentarz(caf, verr,
						"Proszę podać zapytanie w postaci komentarza do zadania.");
			}
		}

		// modyfikacja
		if (activity_def_id.equals("modyfikacja")) {

			// Zatwierdz
			if (action_name.equals("act1")) {
				// The helper records its own errors in verr, and its result is true on every path.
				if (!sprawdzTabeleKosztowPoRejestracji(caf, verr)) {
					return;
				}
			}
			// zwrot do poprawy
			if (action_name.equals("act3")) {
				ValidatorTools.sprawdzKomentarz(caf, verr,
						"Proszę podać  uzasadnienie w postaci komentarza do zadania.");
			}


		}

		// konsultacja
		if (activity_def_id.equals("konsultacja")) {

			// sprawdzenie komentarza i upewnienie sie ze jest zapisany
			ValidatorTools.sprawdzKomentarz(caf, verr,
					"Proszę podać  odpowiedź w postaci komentarza do zadania.");

		}
		
		// modBladSap
		if (activity_def_id.equals("modBladSap")) {

			// Here the emergency check applies only to act1, while the table check runs for every
			// action of this activity; modZwrotSap below follows the same pattern.
			if (action_name.equals("act1")) {
				if (!sprawdzZapotrzebowanieAwaryjne(caf, verr)) {
					return;
				}
			}
			if (!sprawdzTabeleKosztowPoRejestracji(caf, verr)) {
				return;
			}

		}
		
		// modZwrotSap
		if (activity_def_id.equals("modZwrotSap")) {

			// zatwierdz
			if (action_name.equals("act1")) {

				if (!sprawdzZapotrzebowanieAwaryjne(caf, verr)) {
					return;
				}
			}
			if (!sprawdzTabeleKosztowPoRejestracji(caf, verr)) {
				return;
			}

		}

	}

	/**
	 * Returns false after adding an error when the emergency flag equals "tak" in any letter case
	 * and the explanation is empty. For example, "TAK" with an empty explanation fails, while
	 * "nie" passes without reading the explanation.
	 */
	private boolean sprawdzZapotrzebowanieAwaryjne(CustomActivityForm caf,
			ValidationErrors verr) {
		String zapotrzebowanie_awaryjne = ValidatorTools.getValueStr(caf,
				"zapotrzebowanie_awaryjne");
		if (zapotrzebowanie_awaryjne.equalsIgnoreCase("tak")) {
			String wyjasnienie = ValidatorTools
					.getValueStr(caf, "wyjasnienie");
			if (wyjasnienie.equals("")) {
				verr.addGlobalError("Proszę uzupełnić pole wyjaśnienie.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Each row sets exactly one of the two flags, because the tests are complementary. For
	 * example, rows Zapas, Zapas give false; rows Zapas and any other group give true; an empty
	 * table gives false.
	 */
	private static boolean sprawdzTabeleKosztowCzyZapasPomieszany(
			CustomActivityForm caf, ValidationErrors verr) {
		boolean czyIstniejeZapas = false;
		boolean czyIstniejeCosInnego = false;

		List<Map<String, String>> tabela = ValidatorTools
				.convertFromMapToListOfMaps(caf, caf.getVariables(),
						new String[] { 
							"t1_grupa_dekretacji" });
		for (Map<String, String> wiersz : tabela) {
	        String grupa_dekretacji = wiersz.get("t1_grupa_dekretacji");
	        
	        if (grupa_dekretacji.equals("Zapas")){
	        	czyIstniejeZapas = true;
	        }
	        if (!grupa_dekretacji.equals("Zapas")){
	        	czyIstniejeCosInnego = true;
	        }	        
		}
		
		if (czyIstniejeCosInnego && czyIstniejeZapas){
			verr.addGlobalError("Nie można składać zapotrzebowania na Zapas z innymi typami dekretacji."); 
       	return true;
		}
		return  false;
	}

	/**
	 * Applies the same row rules as the creation loop but never stops early: every incomplete row
	 * gets its own error. The price is judged only for rows that passed the field check, so a row
	 * is never reported twice.
	 */
	private static boolean sprawdzTabeleKosztowPoRejestracji(
			CustomActivityForm caf, ValidationErrors verr) {

		List<Map<String, String>> tabela = ValidatorTools
				.convertFromMapToListOfMaps(
						caf,
						caf.getVariables(),
						new String[] { 
								"t1_opis_pozycji",
								"t1_indeks",								
								"t1_jednostka", 
								"t1_ilosc",
								"t1_typ_dekretacji", 
								"t1_numer",
								"t1_szacunkowa_cena_jednostkowa",
								"t1_szacunkowa_wartosc",
								"t1_data_dostawy",
								"t1_grupa_dekretacji"});
		for (int i = 0; i< tabela.size(); i++){
			Map<String, String> wiersz = tabela.get(i);
	        String opisPozycji = wiersz.get("t1_opis_pozycji");
	        String indeks = wiersz.get("t1_indeks");
	        String jednostka = wiersz.get("t1_jednostka");
	        String ilosc = wiersz.get("t1_ilosc");
	        String nrMpk = wiersz.get("t1_numer");
	        String typDekretacji = wiersz.get("t1_typ_dekretacji");
	        String szacunkowaCenaJednostkowa = wiersz.get("t1_szacunkowa_cena_jednostkowa");	        
	        String szacunkowaWartosc = wiersz.get("t1_szacunkowa_wartosc");
	        
	        Double szacunkowaCenaJednostkowa_d = ValidatorTools.parseDouble(szacunkowaCenaJednostkowa);
	        
	        String t1_data_dostawy = wiersz.get("t1_data_dostawy");
	        
	        String grupa_dekretacji = wiersz.get("t1_grupa_dekretacji");
	        
	        if(wymogOpisuPozycjiGdyNieZapas(opisPozycji, grupa_dekretacji) 
	        		|| ValidatorTools.isNullOrEmpty(indeks)
	        		|| ValidatorTools.isNullOrEmpty(jednostka)
	        		|| ValidatorTools.isNullOrEmpty(ilosc) 
	        		|| ValidatorTools.isNullOrEmpty(nrMpk) 
	        		|| ValidatorTools.isNullOrEmpty(typDekretacji) 
	        		|| ValidatorTools.isNullOrEmpty(szacunkowaCenaJednostkowa)
	        		|| ValidatorTools.isNullOrEmpty(szacunkowaWartosc)
	        		|| ValidatorTools.isNullOrEmpty(t1_data_dostawy)){
	        	verr.addGlobalError("W wierszu nr "+(i+1)+" tabeli zapotrzebowania "
	        		+ "nie uzupełniono wszystkich wymaganych pozycji");
	        }
	        else
	        {
		        if(szacunkowaCenaJednostkowa_d<=0.0)
		        {
		        	verr.addGlobalError("Cena jednostkowa w wierszu "+(i+1)+" tabeli jest niepoprawna.");
		        }
	        }
	        
		}
		return true;
	}
	
	//WALIDACJA OPISU WYMAGANA TYLKO GDY NIE JEST GRUPOWANIE DEKRETACJI = ZAPAS
	private static boolean wymogOpisuPozycjiGdyNieZapas(String opis, String grupa_dekretacji)
	{
		// A missing group counts as not "Zapas". The result is true when a required description is
		// missing, so callers treat true as a failure. For example, group null with description ""
		// gives true, and group "Zapas" with description "" gives false.
		if(grupa_dekretacji==null || !grupa_dekretacji.equals("Zapas"))
			return ValidatorTools.isNullOrEmpty(opis);
		
		return false;
	}
}
