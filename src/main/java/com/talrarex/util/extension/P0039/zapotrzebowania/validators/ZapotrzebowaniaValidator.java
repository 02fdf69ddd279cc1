/*
 * Validates a workflow form holding an item table and supplier data before the clicked action is
 * accepted, choosing the checks from the activity definition id and the action name. Table data
 * arrive as one semicolon-separated string per column. check pads those columns to equal length,
 * and convertFromMapToListOfMaps turns them into one map per non-empty row, which validate then
 * inspects cell by cell. Single fields are read through getValue, which falls back from form
 * variables to the process context. Each problem becomes a global error on verr, and several
 * actions also require a fresh task comment through sprawdzKomentarz.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania.validators;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.servlet.extension.CommentsController;
import com.valdador.pwfl.servlet.extension.P0039.zapotrzebowania.ZapotrzebowaniaController;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The form framework runs this validator in the NO_ERRORS situation, as given by the annotation;
 * validate only adds errors and never changes the action itself.
 */
@CustomValidator(whenToRun = CustomValidator.Situation.NO_ERRORS)
public class ZapotrzebowaniaValidator implements CustomValdadorFormValidator {	
	private static Logger log = Logger.getLogger(ZapotrzebowaniaValidator.class);
    
	@Override
	public void validate(CustomActivityForm caf, ValidationErrors verr, CustomParameter... params) {
		String activity_def_id = caf.getActivityDefId();
		String action_name = caf.getActionName();
		UserService userService = ServiceFactory.getUserService();
		// This login name is compared with the t1_akceptujacy_login column in the akceptacja
		// branch to find the rows that belong to the current user.
		String sOsobaWykonujacaZadanie = userService.getUser(caf.getUserId()).getUserName();
		
		log.debug("ZapotrzebowaniaValidator: activity_def_id: " + activity_def_id + ", action_name: " + action_name);
		log.debug("params ="+params);
		
		//POCZATKOWE WYPELNIENIE FORMULARZA
		if(activity_def_id.equals("tworzenie")){
			
			//WALIDACJA KLIKNIECIA ZATWIERDZ
			if (action_name.equals("act1")){
				//SPRAWDZENIE KOMPLETNOSCI WIERSZY TABELI ZAPOTRZEBOWANIA
				List tabela = convertFromMapToListOfMaps(caf, caf.getVariables(), 
					new String[] { "t1_opis_pozycji",
								   "t1_indeks",
								   "t1_jednostka",
								   "t1_ilosc",
								   "t1_nr_mpk",
								   "t1_typ_dekretacji",
								   "t1_szacunkowa_cena_jednostkowa",
								   "t1_szacunkowa_wartosc"});
			
				// Row indexes are zero-based, while the error messages show i+1, so the first
				// table row is reported as row 1.
				for (int i=0; i<tabela.size(); i++){
					Map wiersz = (Map) tabela.get(i);
					
					// Every column key is present in each row map, because
					// convertFromMapToListOfMaps fills all requested colIDs; a missing cell is an
					// empty string, not null.
					String sOpisPozycji = wiersz.get("t1_opis_pozycji").toString();
					log.debug("t1_opis_pozycji = " + sOpisPozycji);
					
					String sIndeks = wiersz.get("t1_indeks").toString();
					log.debug("t1_indeks = " + sIndeks);

					String sJednostka = wiersz.get("t1_jednostka").toString();
					
					String sIlosc = wiersz.get("t1_ilosc").toString();
					log.debug("t1_jednostka = " + sIlosc);

					String sNrMpk = wiersz.get("t1_nr_mpk").toString();
					log.debug("t1_mpk = " + sNrMpk);

					String sTypDekretacji = wiersz.get("t1_typ_dekretacji").toString();
					log.debug("t1_typ_dekretacji = " + sTypDekretacji);

					String sSzacunkowaCenaJednostkowa = wiersz.get("t1_szacunkowa_cena_jednostkowa").toString();
					log.debug("t1_cena_jend = " + sSzacunkowaCenaJednostkowa);
					
					String sSzacunkowaWartosc = wiersz.get("t1_szacunkowa_wartosc").toString();
					log.debug("t1_wartosc = " + sSzacunkowaWartosc);
					
					if (isNullOrEmpty(sOpisPozycji) || isNullOrEmpty(sIndeks) || isNullOrEmpty(sJednostka) ||
							isNullOrEmpty(sIlosc) || isNullOrEmpty(sNrMpk) || isNullOrEmpty(sTypDekretacji) || isNullOrEmpty(sSzacunkowaCenaJednostkowa)
							|| isNullOrEmpty(sSzacunkowaWartosc)){
						// The first incomplete row stops validation at once. Later rows and the
						// supplier check are skipped, so only one such error is shown per submit.
						verr.addGlobalError("W wierszu nr " + (i+1) +" tabeli zapotrzebowania nie uzupełnieniono wszystkich wymaganych pozycji");
						return;
					}
					
					// The price is parsed only after the emptiness check, so it is never empty
					// here. A comma decimal such as "12,50" becomes 12.5, and a value that is not
					// numeric throws NumberFormatException out of validate.
					Double dSzacunkowaCenaJednostkowa = parseDouble(sSzacunkowaCenaJednostkowa);
					// A zero or negative price adds an error but does not stop the loop, so
					// several price errors can be reported together.
					if (dSzacunkowaCenaJednostkowa <= 0 ){
						verr.addGlobalError("Cena jednostkowa w wierszu " + (i+1) + " tabeli jest niepoprawna.");
					}
					
				}
				
				//Sprawdzenie danych dostawcy z SAPem
				String sNrDostawcySAP = getValue(caf, "numer_dostawcy_sap");
			
				// The supplier comparison runs only when a supplier number is entered and it is
				// not the exact string "11022".
				if (!isNullOrEmpty(sNrDostawcySAP) && !"11022".equals(sNrDostawcySAP)){          	            	
	            	//Pobranie wprowadzonych danych o dostawcy
	            	String sNip = getValue(caf, "nip_dostawcy");
	            	log.debug("sNip = " +sNip);
	            	String sNazwa = getValue(caf, "nazwa_dostawcy");
	            	String sMiasto = getValue(caf, "miasto");
	            	String sKod = getValue(caf, "kod_pocztowy");
	            	String sUlica = getValue(caf, "ulica");
	            	String sKraj = getValue(caf, "kraj");
	            
	            	log.debug("Pobieranie dostawcy z SAP ");
	            	ZapotrzebowaniaController zc = new ZapotrzebowaniaController();
	        		// The returned map is the supplier record looked up by number. The branches
	        		// below read it as either a one-entry map on failure or a map holding the keys
	        		// nip, nazwa, miasto, kod, ulica and kraj.
	        		Map zwrotka = zc.P0039GetContractorByNumber(sNrDostawcySAP);
	        		
	        		log.debug("zworotka.size = " + String.valueOf(zwrotka.size()));
	        		
	        		// With no NIP entered, the lookup result is only logged and no mismatch is
	        		// reported, even if the other supplier fields are filled.
	        		if( sNip.equals("")){
	        				log.debug("Zostawca nie zostal wpisany");
	        		} else {
		        		// A map with exactly one entry is taken as a failed lookup, so a generic
		        		// error is added instead of comparing fields.
		        		if (zwrotka.size() == 1){
		        			verr.addGlobalError("Wystąpił błąd podczas sprawdzania danych dostawcy");
		        		} else{
		        			String sWynikNip = zwrotka.get("nip").toString();
		        			log.debug("ZapotrzbowaniaValidators *** NIP= " + sWynikNip);
		        			String sWynikNazwa = zwrotka.get("nazwa").toString();
		        			String sWynikMiasto = zwrotka.get("miasto").toString();
		        			String sWynikKod = zwrotka.get("kod").toString();
		        			String sWynikUlica = zwrotka.get("ulica").toString();
		        			String sWynikKraj = zwrotka.get("kraj").toString();
		        			
		        			// The literal text "null" coming from the lookup is treated as empty,
		        			// so an empty form field matches a missing supplier value.
		        			if (sWynikNip.equals("null")) sWynikNip = "";
		        			if (sWynikNazwa.equals("null")) sWynikNazwa = "";
		        			if (sWynikMiasto.equals("null")) sWynikMiasto = "";
		        			if (sWynikKod.equals("null")) sWynikKod = "";
		        			if (sWynikUlica.equals("null")) sWynikUlica = "";
		        			if (sWynikKraj.equals("null")) sWynikKraj= "";
		        			
		        			//Sprawdzenie zgodnosci wprowadzonych danych dostawcy
		        			if( !sWynikNip.equals(sNip) || !sWynikNazwa.equals(sNazwa) || !sWynikMiasto.equals(sMiasto) 
		        					|| !sWynikKod.equals(sKod) || !sWynikKraj.equals(sKraj)
		        							|| !sWynikUlica.equals(sUlica)){	
		        				log.debug("Dane dostawcy różną się");
		        				verr.addGlobalError("Wprowadzone dane dla dostawcy o numerze "+ sNrDostawcySAP+ " są nieprawidłowe." +
		        						" Dane z bazy SAP:\n" + "NIP: " + sWynikNip + "\n" + "Nazwa: " + sWynikNazwa + "\n" + "Miasto: " + sWynikMiasto + "\n" +
		        								"Kod pocztowy: " + sWynikKod + "\n" + "Ulica: " + sWynikUlica + "\n" + "Kraj: " + sWynikKraj);
		        			}
		        		}
	        		}
				}	
				
			}
			
			
			//KONSULTACJA
			if(action_name.equals("act2")){
				log.debug("konsulatacja");
				String sOsoba = getValue(caf, "konsultujacy");
				// Consultation needs both a chosen consultant and a new comment; the two errors
				// are independent, so both can appear.
				if(sOsoba == null || sOsoba.length()<1){
					log.debug("brak konsultujacego");
					verr.addGlobalError("Proszę uzupełnić polę 'Konsultujący'");
				}
				
				log.debug("sprawdzenie komentarza");
				sprawdzKomentarz(caf, verr, "Proszę podać zapytanie w postaci komentarza do zadania." );
			}
			
			//WALIDACJA KLIKNIECIA WRACA DO MODYFIKACJI
			if (action_name.equals("act3")){
				// act3 here only requires a comment added after the task was activated.
				sprawdzKomentarz(caf, verr, "Proszę podać uzasadnienie w postaci komentarza do zadania.");
			}
			// This message is logged for every tworzenie action, including ones that added errors
			// to verr.
			log.debug("Walidacja zakonczona sukcesem");
		}
			
			
			
		//AKCEPTACJA
		if(activity_def_id.equals("akceptacja")){
			
			if (action_name.equals("act1")){
				
				// czyWypelnione becomes false when one of the current user's rows has no decision.
				// czyIstniejeOdrzucona records whether any of the user's rows holds "Odrzucam".
				boolean czyWypelnione = true;
				boolean czyIstniejeOdrzucona = false;
				String[] ids = {"t1_akceptacja", "t1_akceptujacy_login"};
				List<Map<String, String>> tab = convertFromMapToListOfMaps(caf, caf.getVariables(), ids);
				for (int i = 0; i < tab.size(); i++){
					Map wiersz = (Map) tab.get(i);
					String sAkceptujacyLogin = wiersz.get("t1_akceptujacy_login").toString();
					String sAkceptacja = wiersz.get("t1_akceptacja").toString();
					
					// Only rows assigned to the current user's login are checked, so rows of other
					// approvers may stay empty. The break stops at the first blank one, which is
					// enough because the error below returns anyway.
					if (sAkceptujacyLogin.equals(sOsobaWykonujacaZadanie) && sAkceptacja.equals("")){
						czyWypelnione = false;
						break;
					}
					
					if (sAkceptujacyLogin.equals(sOsobaWykonujacaZadanie) && sAkceptacja.equals("Odrzucam")){
						czyIstniejeOdrzucona = true;
					}
				}
				
				if (!czyWypelnione) {
					verr.addGlobalError("Proszę uzupełnić kolumnę  'Akceptacja' wszystkich dostępnych linii tabeli.");
					// A missing decision returns before the rejection comment check, so the user
					// first sees only the completeness error.
					return;
				}
				
				if (czyIstniejeOdrzucona){
					// A comment is demanded only when at least one of the user's rows is rejected;
					// accepting every row needs no comment.
					sprawdzKomentarz(caf, verr, "Proszę podać uzasadnienie odrzucenia linii w postaci komentarza do zadania.");
				}
			}
			
			//KONSULTUJACY
			if(action_name.equals("act2")){
				String sOsoba = getValue(caf, "konsultujacy");
				// isNullOrEmpty treats a value made only of spaces as filled.
				if (isNullOrEmpty(sOsoba)){
					verr.addGlobalError("Proszę uzupełnić polę 'Konsultujący'");
				}
				sprawdzKomentarz(caf, verr, "Proszę podać zapytanie w postaci komentarza do zadania.");
			}
						
			//ODRZUCENIE
			if(action_name.equals("act3")){
				sprawdzKomentarz(caf, verr, "Proszę podać zapytanie w postaci komentarza do zadania.");
			}

		}
		
		//MODYFIKACJA
		if(activity_def_id.equals("modyfikacja")){
			//WALIDACJA KLIKNIECIA ZATWIERDZ
			if (action_name.equals("act1")){
				//SPRAWDZENIE KOMPLETNOSCI WIERSZY TABELI ZAPOTRZEBOWANIA
				List tabela = convertFromMapToListOfMaps(caf, caf.getVariables(), 
					new String[] { "t1_opis_pozycji",
								   "t1_indeks",
								   "t1_jednostka",
								   "t1_ilosc",
								   "t1_nr_mpk",
								   "t1_typ_dekretacji",
								   "t1_szacunkowa_cena_jednostkowa",
								   "t1_szacunkowa_wartosc"});
			
				// Unlike the tworzenie branch, every incomplete row is reported and the loop never
				// returns early. No supplier check is made here.
				for (int i=0; i<tabela.size(); i++){
					Map wiersz = (Map) tabela.get(i);
					
					String sOpisPozycji = wiersz.get("t1_opis_pozycji").toString();
					String sIndeks = wiersz.get("t1_indeks").toString();
					String sJednostka = wiersz.get("t1_jednostka").toString();
					String sIlosc = wiersz.get("t1_ilosc").toString();
					String sNrMpk = wiersz.get("t1_nr_mpk").toString();
					String sTypDekretacji = wiersz.get("t1_typ_dekretacji").toString();
					String sSzacunkowaCenaJednostkowa = wiersz.get("t1_szacunkowa_cena_jednostkowa").toString();
					String sSzacunkowaWartosc = wiersz.get("t1_szacunkowa_wartosc").toString();

					if (isNullOrEmpty(sOpisPozycji) || isNullOrEmpty(sIndeks) || isNullOrEmpty(sJednostka) ||
							isNullOrEmpty(sIlosc) || isNullOrEmpty(sNrMpk) || isNullOrEmpty(sTypDekretacji) || isNullOrEmpty(sSzacunkowaCenaJednostkowa)
							|| isNullOrEmpty(sSzacunkowaWartosc)){
						verr.addGlobalError("W wierszu nr " + (i+1) +" tabeli zapotrzebowania nie uzupełnieniono wszystkich wymaganych pozycji");}
					else	if (parseDouble(sSzacunkowaCenaJednostkowa) <= 0 ){
						verr.addGlobalError("Cena jednostkowa w wierszu " + (i+1) + " tabeli jest niepoprawna.");
						
					}
					
				}
			}
			
			//WALIDACJA KLIKNIECIA WRACA DO MODYFIKACJI
			if (action_name.equals("act3")){
				sprawdzKomentarz(caf, verr, "Proszę podać uzasadnienie w postaci komentarza do zadania.");
			}
		}
		
		// Every action in konsultacja requires a comment newer than the task activation.
		if (activity_def_id.equals("konsultacja")){
			sprawdzKomentarz(caf, verr,"Proszę podać odpowiedź w postaci komentarza do zadania.");
		}
		
		// The table checks in this branch and in modZwrotSap run for any action name, not only
		// act1.
		if (activity_def_id.equals("modBladSap")){
			List tabela = convertFromMapToListOfMaps(caf, caf.getVariables(), 
					new String[] { "t1_opis_pozycji",
								   "t1_indeks",
								   "t1_jednostka",
								   "t1_ilosc",
								   "t1_typ_dekretacji",
								   "t1_nr_mpk",
								   "t1_szacunkowa_cena_jednostkowa",
								   "t1_szacunkowa_wartosc" });
			
				for (int i=0; i<tabela.size(); i++){
					Map wiersz = (Map) tabela.get(i);
					
					String sOpisPozycji = wiersz.get("t1_opis_pozycji").toString();
					String sIndeks = wiersz.get("t1_indeks").toString();
					String sJednostka = wiersz.get("t1_jednostka").toString();
					String sIlosc = wiersz.get("t1_ilosc").toString();
					String sNrMpk = wiersz.get("t1_nr_mpk").toString();
					String sTypDekretacji = wiersz.get("t1_typ_dekretacji").toString();
					String sSzacunkowaCenaJednostkowa = wiersz.get("t1_szacunkowa_cena_jednostkowa").toString();
					String sSzacunkowaWartosc = wiersz.get("t1_szacunkowa_wartosc").toString();

					if (isNullOrEmpty(sOpisPozycji) || isNullOrEmpty(sIndeks) || isNullOrEmpty(sJednostka) ||
							isNullOrEmpty(sIlosc) || isNullOrEmpty(sNrMpk) || isNullOrEmpty(sTypDekretacji) || isNullOrEmpty(sSzacunkowaCenaJednostkowa)
							|| isNullOrEmpty(sSzacunkowaWartosc)){
						verr.addGlobalError("W wierszu nr " + (i+1) +" tabeli zapotrzebowania nie uzupełnieniono wszystkich wymaganych pozycji");}
					else	if (parseDouble(sSzacunkowaCenaJednostkowa) <= 0 ){
						verr.addGlobalError("Cena jednostkowa w wierszu " + (i+1) + " tabeli jest niepoprawna.");
						
					}
					
				}
		}
		
		
		if(activity_def_id.equals("modZwrotSap")){
			// t4_akceptujacy_login is part of the conversion but is never checked. It still counts
			// for padding and row emptiness: a row whose only non-empty cell is in this column is
			// kept and then fails the completeness check.
			List tabela = convertFromMapToListOfMaps(caf, caf.getVariables(), 
					new String[] { "t4_akceptujacy_login",
								   "t1_opis_pozycji",
								   "t1_indeks",
								   "t1_jednostka",
								   "t1_ilosc",
								   "t1_nr_mpk",
								   "t1_typ_dekretacji",
								   "t1_szacunkowa_cena_jednostkowa",
								   "t1_szacunkowa_wartosc"});
			
				for (int i=0; i<tabela.size(); i++){
					Map wiersz = (Map) tabela.get(i);
					
					String sOpisPozycji = wiersz.get("t1_opis_pozycji").toString();
					String sIndeks = wiersz.get("t1_indeks").toString();
					String sJednostka = wiersz.get("t1_jednostka").toString();
					String sIlosc = wiersz.get("t1_ilosc").toString();
					String sNrMpk = wiersz.get("t1_nr_mpk").toString();
					String sTypDekretacji = wiersz.get("t1_typ_dekretacji").toString();
					String sSzacunkowaCenaJednostkowa = wiersz.get("t1_szacunkowa_cena_jednostkowa").toString();
					String sSzacunkowaWartosc = wiersz.get("t1_szacunkowa_wartosc").toString();

					if (isNullOrEmpty(sOpisPozycji) || isNullOrEmpty(sIndeks) || isNullOrEmpty(sJednostka) ||
							isNullOrEmpty(sIlosc) || isNullOrEmpty(sNrMpk) || isNullOrEmpty(sTypDekretacji) || isNullOrEmpty(sSzacunkowaCenaJednostkowa)
							|| isNullOrEmpty(sSzacunkowaWartosc)){
						verr.addGlobalError("W wierszu nr " + (i+1) +" tabeli zapotrzebowania nie uzupełnieniono wszystkich wymaganych pozycji");}
					else	if (parseDouble(sSzacunkowaCenaJednostkowa) <= 0 ){
						verr.addGlobalError("Cena jednostkowa w wierszu " + (i+1) + " tabeli jest niepoprawna.");
						
					}
					
				}
			}
		}
			
	
	
	/**
	 * A form variable wins over the process context. The context is queried only when the variable
	 * is null, so an empty string in the form stays empty. It returns null when neither source has
	 * the key.
	 */
	private static String getValue(CustomActivityForm caf, String idx) {
		String value = (String) caf.getVariables().get(idx);
		if (value == null) {
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> ctx = processService.getProcessContext(caf.getProcessId());
			value = (String) ctx.get(idx);
		}
		return value;
	} 
	
	
	
	
	/**
	 * Returns true and adds the message when a comment is required, and false otherwise.
	 */
	private boolean sprawdzKomentarz(CustomActivityForm caf, ValidationErrors verr, String message){
		
		log.debug("sprawdzanie czy został dodany komentarz");
		Date activatedTime = CommentsController.getActivatedTaskTime(caf.getActivityId());
		log.debug("1");
		Date commentTime = CommentsController.getCommentTime(caf.getProcessId(), caf.getActivityId());
		log.debug("2");
		log.debug("Activated time: " + activatedTime + " - CommentTime: " + commentTime);
		
		// A comment counts only if it is at or after the task's activation time. If either time is
		// null, for example when no comment exists, a comment is required.
		boolean comment_required = false;
		if (activatedTime != null && commentTime != null) 
			comment_required = commentTime.before(activatedTime);
		else 
			comment_required = true;
		if (comment_required) {
			verr.addGlobalError(message);
			return true;
		}
		return false;
	}
	
	
	private double parseDouble(String in){
		// Only commas are replaced, so "1,5" gives 1.5; a string with both grouping and decimal
		// separators does not parse.
		return Double.parseDouble(in.replace(",", "."));
	}
	
	
	/**
	 * Rebuilds table rows from per-column semicolon strings. For example, with colIDs a and b, a =
	 * "x;y" and b = "1", check pads b to "1;", and the result is rows {a=x, b=1} and {a=y, b=""}.
	 * A column found in neither source makes the catch log the exception and return an empty list.
	 */
	public static List<Map<String, String>> convertFromMapToListOfMaps(
			CustomActivityForm caf, Map<String, String> contextMap, String[] colIDs) {
		log.debug("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		try {
			// Padding must come first: the index formula below assumes every column splits into
			// the same number of cells.
			contextMap = check(caf,contextMap, colIDs);
			List<String> help = new ArrayList<String>();
			int counter = 0;
			for (int i = 0; i < colIDs.length; i++) {
				String val = contextMap.get(colIDs[i]);

				if (val == null) {
					log.debug(colIDs[i] + " ==  null");
					val = getValue(caf, colIDs[i]);
					log.debug("val = " + val);
				}

				// The limit -1 keeps trailing empty cells, so "x;" yields two cells. That keeps
				// row positions aligned across columns.
				String[] tab = val.toString().split(";", -1);
				for (int j = 0; j < tab.length; j++) {
					help.add(tab[j]);
				}
			}
			// After padding, help holds the columns one after another, each with the same length,
			// so this division gives the row count exactly.
			counter = help.size() / colIDs.length;

			for (int i = 0; i < counter; i++) {
				Map<String, String> row = new HashMap<String, String>();
				for (int j = 0; j < colIDs.length; j++) {
					// Cell (row i, column j) sits at counter*j+i. In the example above, counter is
					// 2 and help is [x, y, 1, ""], so row 1, column b reads index 3, which is "".
					row.put(colIDs[j], help.get(counter * j + i));
				}

				// sprawdz czy wiersz sklada sie wylacznie z pustych napisow:
				boolean bRecordIsEmpty = true;
				// A row whose cells are all empty strings is dropped. This removes the padding
				// rows and blank table lines before validation sees them.
				Iterator rowIter = row.keySet().iterator();
				String key, value;
				while (rowIter.hasNext()) {
					key = (String) rowIter.next();
					value = row.get(key);
					if (!value.equals("")) {
						bRecordIsEmpty = false;
						break;
					}
				}

				if (!bRecordIsEmpty) {
					results.add(row);
				}

			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;

	}
	
	
	/**
	 * Makes every requested column split into the same number of cells by appending ";" to the
	 * shorter ones. The padded strings are written back into contextMap, so later reads of that
	 * map see equal-length columns.
	 */
	public static Map<String, String> check(CustomActivityForm caf, Map<String, String> contextMap, String[] colIDs) {
		log.trace("************************* check(Map<String, Object>, String[]) ********************");
		// The first loop finds max, the largest cell count among the columns. For example, "a;b;c"
		// and "d" give 3.
		int max = 0;
		try {
			for (int i = 0; i < colIDs.length; i++) {
				String val = contextMap.get(colIDs[i]);
				// jak nie ma w mapie, to sprawdzenie czy moze jest w zmiennych procesowych
				if (val == null) {
					log.debug(colIDs[i] + " ==  null");
					val = getValue(caf,colIDs[i]);
				}
				// The length used for max is always taken from getValue, that is the form variable
				// first and then the process context, whatever contextMap holds.
				val = getValue(caf,colIDs[i]);
				log.debug("val = " + val.toString());

				String[] tab = val.toString().split(";", -1);
				if (max < tab.length) {
					max = tab.length;
				}
			}

			int counter = 0;
			for (int i = 0; i < colIDs.length; i++) {
				String val = contextMap.get(colIDs[i]);
				if (val == null) {
					log.debug(colIDs[i] + " ==  null");
					val = getValue(caf, colIDs[i]);
				}
				// Splitting with -1 counts trailing empty cells, so "d;;" already counts as 3 and
				// needs no padding.
				String[] tab = val.toString().split(";", -1);
				counter = tab.length;
				while (counter < max) {
					// dostawia puste ciagi znaków w celu wyeliminowania pustych lub szczatkowych tablic
					val = val + ";";
					// Each appended ";" adds one empty cell. "d" padded to max 3 becomes "d;;",
					// which then splits into d, "" and "".
					contextMap.put(colIDs[i], val);
					counter++;
				}
			}

		} catch (Exception e) {
			// Any exception is only logged, and the map is returned with whatever padding was
			// already done.
			log.error(e.getMessage(), e);
		}

		return contextMap;

	}
	
	
	
	
	/**
	 * Whitespace is not trimmed, so " " counts as filled; only null and "" are empty.
	 */
	public boolean isNullOrEmpty( String sTest){
		return sTest == null || sTest.length() < 1;
	}
}
