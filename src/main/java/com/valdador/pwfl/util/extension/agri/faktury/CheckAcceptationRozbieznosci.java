/*
 * Decides the next step of an invoice-discrepancy acceptance round and writes it back into the
 * workflow context. The code reads the activity context and branches on "dzialanie". For "PRZEKAZ"
 * it checks whether any line still lacks a status. For "AKCEPTACJA" it first compares the invoice
 * net value with the sum of decreed lines. It then either assigns MPK owners (first submission) or
 * clears statuses of lines edited since the latest earlier acceptance activity, and collects
 * approvers for the lines still open. Line data is kept as semicolon-joined strings that are
 * parallel by index and split with limit -1, so trailing empty entries count as lines.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.agri.AgriTools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * All members are static and execute is the only public one, so the class keeps no state between
 * calls.
 */
public class CheckAcceptationRozbieznosci {

	private static Logger log = Logger.getLogger(CheckAcceptationRozbieznosci.class);

	/**
	 * The ids are taken from the_value of the tool-agent parameters and cast to String. An unknown
	 * action leaves "dzialanie" unchanged but still saves the context and adds a comment. Any
	 * exception adds a comment, calls pobierzIZapiszMape and is rethrown.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception {
		log.debug("*************** agri.faktury.CheckAcceptationRozbieznosci ********");
		//pobieram identyfikatory procesu i zadania
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		// Stays null unless the action is not recognised; a non-null value makes the method add a
		// comment after the context has been saved.
		String sError = null;
		try{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);

			// Runs before any line string is read, so every later split sees the map as this call
			// leaves it.
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			String dzialanie = (String)activityContextMap.get("dzialanie");
			log.debug("Wykonane działanie: " + dzialanie);
			// A missing "dzialanie" throws NullPointerException here, which is handled by the
			// catch block below and rethrown.
			if( dzialanie.compareTo("PRZEKAZ") == 0 ){
				//logika sprawdzająca akceptacje dla akceptowanych linii
				Boolean czyWszyscyZaakceptowali = zmianaStatusowLiniiPoAkceptacji(activityContextMap);
				if( ! czyWszyscyZaakceptowali ){
					// Besides returning the approvers, this call also marks ownerless or unchanged
					// open lines as "Zaakceptowana" in the map.
					String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
					activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
					activityContextMap.put("dzialanie","KOLEJNA AKCEPTACJA");
					log.debug("Kolejni akceptujący: " + assignment);
				}else{
					activityContextMap.put("dzialanie","KONIEC AKCEPTACJI");
				}

			}else if( dzialanie.compareTo("AKCEPTACJA") == 0 ){
				//porównujemy wartość netto faktury z sumą linii
				//jeśli wartość faktury jest mniejsza/równa sumie linii
				//lub podłączono nowe zamówienie, to pomijamy akceptację
				Boolean czyKoniecznaAkceptacja = sprawdzCzyKoniecznaAkceptacja(activityContextMap);

				if ( czyKoniecznaAkceptacja ){
					log.debug("Z porównania kwot faktury i zamówienia wynika, że konieczna jest akceptacja");
					String czyNowaRozbieznosc = (String) activityContextMap.get("czyNowaRozbieznosc");
					Map<String, Object> mapBeforeEdit = pobierzMapePrzedEdycja(sProcessId, sActivityId, czyNowaRozbieznosc);
					// Defaults to false so that the first-submission path always goes on to
					// collect approvers.
					Boolean czyWszyscyZaakceptowali = false;
					if( mapBeforeEdit == null ){
						//jeśli nie ma zapisanej mapy przed edycją, zatem jest to pierwsze przekazanie do akceptacji
						log.debug("Pierwsze przesłanie do akceptacji.");
						// AKCEPTACJA LINII
						//przypisuję do linii właścicieli MPK
						przypisanieWlascicieliMpkow(activityContextMap);
					}else{
						//w tym scenariuszu, faktura została zedytowana po odrzuceniu, ale przed akceptacją, 
						//należy wyczyścić statusy zaakceptowanych linii, które zostały edytowane
						log.debug("Przesłanie do akceptacji po zmianach.");
						// Returns true when no status is left empty after stale statuses are
						// cleared, which ends acceptance without asking anyone.
						czyWszyscyZaakceptowali = zmianaStatusowLiniiPoEdycji(activityContextMap, mapBeforeEdit);
					}

					if( ! czyWszyscyZaakceptowali ){
						//otrzymuję listę osób do akceptacji
						String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
						// An empty result means every open line was accepted inside
						// pobierzOsobyDoAkceptacji, so nobody needs to act.
						if( assignment.compareTo("") != 0 ){
							activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
							activityContextMap.put("dzialanie","KOLEJNA AKCEPTACJA");
							log.debug("Kolejni akceptujący: " + assignment);
						}else{
							log.debug("Assignment jest pusty, nie jest wymagana akceptacja.");
							//jeśli lista osób do akceptacji jest pusta, kończymy akceptację
							activityContextMap.put("dzialanie","KONIEC AKCEPTACJI");
						}
					}else{
						activityContextMap.put("dzialanie","KONIEC AKCEPTACJI");
					}
				}else{
					log.debug("Z porównania kwot faktury i zamówienia wynika, że akceptacja nie jest potrzebna, lub podłączono nowe zamówienie.");
					activityContextMap.put("dzialanie","KONIEC AKCEPTACJI");
				}
			}else{
				sError = "Działanie \"" + dzialanie + "\" nie zostało przewidziane w metodzie!";
				log.error(sError);
			}
			
			// The same map is stored as both the activity and the process context, so the new
			// "dzialanie" and status columns reach later steps.
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			
			// The comment is added only after the contexts are stored, so a failure here happens
			// after the save.
			if ( sError != null ) P0039Tools.dodajKomentarzDzisiaj( sProcessId, sActivityId, sError );
			log.debug("Nowe działanie: " + (String)activityContextMap.get("dzialanie"));
		}catch (Exception e){
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj( sProcessId, sActivityId, sError );
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			// Rethrowing keeps the failure visible to the caller after the error comment has been
			// recorded.
			throw e;
		}
		log.debug("*************** agri.faktury.CheckAcceptationRozbieznosci finished ********");
	}
	   
    
    //porównuje wartość netto faktury z sumą wartości zadekretowanych linii faktury
    private static Boolean sprawdzCzyKoniecznaAkceptacja(Map<String, Object> processContextMap){
    	Boolean answer = true;

    	// A non-empty value skips the comparison and returns false; a null value would throw
    	// NullPointerException at the compareTo below.
    	String liniaDodanegoZamowienia = (String) processContextMap.get("linia_nowego_zamowienia");
    	if ( liniaDodanegoZamowienia.compareTo("") == 0 ){
    		//jeśli nie podłączono nowego zamówienia
    		String wartosciLinii = (String) processContextMap.get("t4_wartosc_netto");
        	String kolumnaDekretacji = (String) processContextMap.get("t4_dekretacja");
        	log.debug("wartoscLinii: " + wartosciLinii + ", kolumnDekretacji: " + kolumnaDekretacji);
        	
        	// wartosc_netto must be a Double; scaling by 100 and rounding turns both sides into
        	// whole hundredths before they are compared.
        	Long wartoscFaktury = (long) Math.round( (Double) processContextMap.get("wartosc_netto") * 100);
        	
        	// With no line values there is nothing to compare against, so acceptance is not
        	// required.
        	if ( wartosciLinii.compareTo("") == 0 ){
        		answer = false;
        	}else{
        		Long zsumowaneLinie = new Long(0);
        		String[] temp = wartosciLinii.split(";", -1);
        		// The decreeing column must have at least as many entries as the value column, or
        		// the index below goes out of bounds.
        		String[] dekretacje = kolumnaDekretacji.split(";", -1);
        		for( int i=0; i < temp.length; i++ ){
        			//pomijam linie bez dekretacji
        			if( dekretacje[i].compareTo("") != 0){
            			String sLiczba = temp[i];
            			if ( sLiczba.compareTo("") != 0 ){
            				try{
            					// A comma decimal separator is turned into a dot so that
            					// Double.valueOf accepts it.
            					Double dLiczba = Double.valueOf( sLiczba.replace(",", "."));
                    			Long liczba = (long) Math.round(dLiczba * 100);
                    			zsumowaneLinie += liczba;
            				}catch(NumberFormatException e){
            					// An unparsable value is logged and adds nothing to the sum, which
            					// can make acceptance more likely.
            					log.info("Błąd przetwarzania na liczbe ciągu: ".concat( sLiczba ));
            				}
            			}
        			}
        		}       		
        		
        		try {
        			log.debug("Porównanie liczb. Naglowek faktury: ".concat( String.valueOf(wartoscFaktury) ).concat(" Suma linii: ").concat(String.valueOf(zsumowaneLinie)));
					if( wartoscFaktury.compareTo(zsumowaneLinie) <= 0 ){
						//jeśli kwota faktury jest mniejsza lub równa sumie linii, nie jest wymagana akceptacja
						answer = false;
					}else{
						answer = true;
					}		
        		}catch(NumberFormatException e){
        			log.info("Błąd przetwarzania wartości netto faktury na liczbę: ".concat( String.valueOf(wartoscFaktury)));
        			answer = true;
        		}
        	}
    	}else{
    		answer = false;
    	}
    	
    	log.debug("return: " + answer);
    	return answer;
    }
    

	/**
	 * Builds the approver columns t4_akceptujacy_login and t4_akceptujacy with one entry per
	 * t4_numer entry. An empty number gives empty entries; otherwise the decreeing group and
	 * number go to AgriTools, and the result is resolved to a display name.
	 */
	private static void przypisanieWlascicieliMpkow(Map<String, Object> mapa) throws Exception {
    	//pobieram wszystkie mpk z listy linii
    	String[] numer = ((String)mapa.get("t4_numer")).split(";",-1);
    	// Indexed in step with numer, so it must be at least as long.
    	String[] typ = ((String)mapa.get("t4_dekretacja")).split(";",-1);
    	String wlascicieleDane = "";
    	String wlascicieleLoginy = "";
    	for( int i=0; i<numer.length; i++ ){
    		String wlascicielDane = null;
    		String wlasciciel = null;
    		if ( numer[i].compareTo("") == 0){
    			wlascicielDane = "";
    			wlasciciel = "";
    		}else{
    			String grupa_dekretacji = AgriTools.getGrupaDekretacji(typ[i]);
    			String osobaOdpowiedzialna = null;
    			
    			// Read on every iteration but identical each time; a non-empty value takes
    			// precedence over osoba_odpowiedzialna_login.
    			String WyjasniajacyRozbieznoscLogin = (String) mapa.get("WyjasniajacyRozbieznoscLogin");
    			if ( WyjasniajacyRozbieznoscLogin == null || WyjasniajacyRozbieznoscLogin.equals("")){
    				osobaOdpowiedzialna = (String) mapa.get("osoba_odpowiedzialna_login");
    			}else{
    				osobaOdpowiedzialna = WyjasniajacyRozbieznoscLogin;
    				log.debug("WyjasniajacyRozbieznoscLogin: " + WyjasniajacyRozbieznoscLogin);
    			}
    			wlasciciel = AgriTools.wybierzAkceptujacegoOdTypuDekretacji(grupa_dekretacji, numer[i], osobaOdpowiedzialna, osobaOdpowiedzialna, false, null);
    			wlascicielDane = Tools.GetRealUserName(wlasciciel);    		
    		}
    		
            // The separator comes before every entry except the first, so each column ends with
            // exactly numer.length entries, empty ones included.
            if(i > 0){
            	wlascicieleLoginy = wlascicieleLoginy.concat(";").concat(wlasciciel);
            	wlascicieleDane = wlascicieleDane.concat(";").concat(wlascicielDane);    			
        	}else{
        		wlascicieleLoginy = wlasciciel;
        		wlascicieleDane = wlascicielDane;
        	}
    	}
    	
    	log.debug("wlascicieleLoginy: " + wlascicieleLoginy);
		mapa.put("t4_akceptujacy_login", wlascicieleLoginy);
		mapa.put("t4_akceptujacy", wlascicieleDane);

	}
	
	//metoda sprawdza czy wszystkie linie faktury mają ustawiony status
	private static Boolean zmianaStatusowLiniiPoAkceptacji(Map<String, Object> mapa){
		Boolean czyWszystkieZaakceptowane = false;
		String[] akceptacje = ((String)mapa.get("t4_status_linii")).split(";",-1);
		Boolean czyIstniejaPuste = false;
		for( int i=0; i<akceptacje.length; i++ ){
			if( akceptacje[i].compareTo("") == 0){
				czyIstniejaPuste = true;
			}
		}
		
		czyWszystkieZaakceptowane = ! czyIstniejaPuste;
		return czyWszystkieZaakceptowane;
	}
	
	

	//zmienia statusy edytowanych linii, ponownie sprawdza czy w zwiazku ze zmianami trzeba przeslac do kolejnej akceptacji
	private static Boolean zmianaStatusowLiniiPoEdycji(Map<String, Object> mapAfterEdit, Map<String, Object> mapBeforeEdit){
		
		//sprawdzam czy zmienila sie waluta, jesli tak to trzeba do kazdgo zedytowac
		String beWaluta = (String) mapBeforeEdit.get("waluta");
		String aeWaluta = (String) mapAfterEdit.get("waluta");
		
		// Both maps must hold "waluta"; a null before-edit value throws NullPointerException.
		if (beWaluta.compareTo(aeWaluta) != 0){
			//jesli zmieniono walute, zmieniam statusy na domyslne (nowa akceptacja)
			String[] statusy = ((String)mapAfterEdit.get("t4_status_linii")).split(";",-1);
			String noweStatusy = "";
			for( int i=0; i<statusy.length; i++ ){
		    	    // Only separators are written, so n lines become n empty statuses; for
		    	    // example, three lines give ";;".
		    	    if(i > 0) noweStatusy = noweStatusy.concat(";");
			}	
			mapAfterEdit.put("t4_status_linii", noweStatusy);
		}else{
			String[] beNoweIlosci = ((String)mapBeforeEdit.get("t4_nowa_ilosc")).split(";",-1);
			String[] beNoweWartosci = ((String)mapBeforeEdit.get("t4_nowa_wartosc_netto")).split(";",-1);
			String[] beNowePodatki = ((String)mapBeforeEdit.get("t4_nowy_kod_podatku")).split(";",-1);
			String[] beWyjasnienia = ((String)mapBeforeEdit.get("t4_wyjasnienie_rozbieznosci")).split(";",-1);
			String[] beStatusy = ((String)mapBeforeEdit.get("t4_status_linii")).split(";",-1);
	
			String[] aeNoweIlosci = ((String)mapAfterEdit.get("t4_nowa_ilosc")).split(";",-1);
			String[] aeNoweWartosci = ((String)mapAfterEdit.get("t4_nowa_wartosc_netto")).split(";",-1);
			String[] aeNowePodatki = ((String)mapAfterEdit.get("t4_nowy_kod_podatku")).split(";",-1);
			String[] aeWyjasnienia = ((String)mapAfterEdit.get("t4_wyjasnienie_rozbieznosci")).split(";",-1);
			
			String noweStatusy = "";
			String noweIlosci = "";
			String noweWartosci = "";
			String nowePodatki = "";
			String noweWyjasnienia = "";
						
			//status jest czyszczony jeśli linia była edytowana
			//lub status był inny niż Zaakceptowana lub Obciąż pracownika
			for( int i=0; i<beStatusy.length; i++ ){
			    	    if(i > 0) {
			    	    	noweStatusy = noweStatusy.concat(";");
			    	    	noweIlosci = noweIlosci.concat(";");
			    	    	noweWartosci = noweWartosci.concat(";");
			    	    	nowePodatki = nowePodatki.concat(";");
			    	    	noweWyjasnienia = noweWyjasnienia.concat(";");
			    	    }
			    	    
			    	    if ( aeNoweIlosci[i].compareTo(beNoweIlosci[i]) == 0 &&
			    	    	 aeNoweWartosci[i].compareTo(beNoweWartosci[i]) == 0 &&
			    	    	 aeNowePodatki[i].compareTo(beNowePodatki[i]) == 0 &&
			    	    	 aeWyjasnienia[i].compareTo(beWyjasnienia[i]) == 0 &&
			    	    	(beStatusy[i].compareTo("Obciąż pracownika") == 0 || beStatusy[i].compareTo("Zaakceptowana") == 0 )){
			    	    	noweStatusy = noweStatusy.concat(beStatusy[i]);
			    	    	noweIlosci = noweIlosci.concat(beNoweIlosci[i]);
			    	    	noweWartosci = noweWartosci.concat(beNoweWartosci[i]);
			    	    	nowePodatki = nowePodatki.concat(beNowePodatki[i]);
			    	    	noweWyjasnienia = noweWyjasnienia.concat(beWyjasnienia[i]);
			    	    }else{
				    	    noweStatusy = noweStatusy.concat("");
				    	    noweIlosci = noweIlosci.concat(aeNoweIlosci[i]);
				    	    noweWartosci = noweWartosci.concat(aeNoweWartosci[i]);
				    	    nowePodatki = nowePodatki.concat(aeNowePodatki[i]);
				    	    noweWyjasnienia = noweWyjasnienia.concat(aeWyjasnienia[i]);
			    	    }
			}	
	
			mapAfterEdit.put("t4_status_linii", noweStatusy);
			mapAfterEdit.put("t4_nowa_ilosc", noweIlosci);
			mapAfterEdit.put("t4_nowa_wartosc_netto", noweWartosci);
			mapAfterEdit.put("t4_nowy_kod_podatku", nowePodatki);
			mapAfterEdit.put("t4_wyjasnienie_rozbieznosci", noweWyjasnienia);
		}
		
		
		// Reuses the empty-status check on the rewritten map to tell execute whether anyone still
		// has to accept.
		return zmianaStatusowLiniiPoAkceptacji(mapAfterEdit);
	}
	
	// znajduje wczesniejszy wezel akceptacji edytowanych linii
	// i zwraca jego kontekst
	private static Map<String, Object> pobierzMapePrzedEdycja(String processId, String activityId, String czyNowaRozbieznosc) throws Exception{
		Map<String, Object> answer = null;
		
		// A null flag throws NullPointerException here instead of being treated as "not new".
		if(czyNowaRozbieznosc.compareTo("Tak") != 0){
			String processDefId = "agri_fakt";
			String activityNameBeforeEdit = "Akceptacja wyjaśnienia niezgodności przez właściciela MPK";
			List<Map<String, String>> listaZadan = P0039Tools.FindActivitiesForProcessId(processDefId, processId, activityNameBeforeEdit);
			
	        //wybieram zadanie, które ma najpóźniejszą datę zakonczenia
	        String activityIdBeforeEdit = WybierzNajnowszeZadanie( listaZadan );

			if (activityIdBeforeEdit != null){
				ActivityService activityService = ServiceFactory.getActivityService();
				answer = activityService.getActivityContext(processId, activityIdBeforeEdit);
			}
		}
		return answer;
	}
	
	private static String pobierzOsobyDoAkceptacji(Map<String, Object> processContextMap) {
		ArrayList<String> assignments = new ArrayList<String>();
		String answer = "";
		
		//przelatuję linie bez statusu, akceptuję je lub dodaję właściciela do listy akceptujących
		String[] akceptacje = ((String)processContextMap.get("t4_status_linii")).split(";",-1);
		// Every column read here is indexed by status position and must be at least as long as
		// t4_status_linii.
		String[] wlasciciele = ((String)processContextMap.get("t4_akceptujacy_login")).split(";",-1);
		String[] stare_ilosci = ((String)processContextMap.get("t4_ilosc")).split(";",-1);
		String[] nowe_ilosci = ((String)processContextMap.get("t4_nowa_ilosc")).split(";",-1);
		String[] stare_wartosci = ((String)processContextMap.get("t4_wartosc_netto")).split(";",-1);
		String[] nowe_wartosci = ((String)processContextMap.get("t4_nowa_wartosc_netto")).split(";",-1);
		String[] stare_podatki = ((String)processContextMap.get("t4_kod_podatku")).split(";",-1);
		String[] nowe_podatki = ((String)processContextMap.get("t4_nowy_kod_podatku")).split(";",-1);
		
		
		for( int i=0; i<akceptacje.length; i++ ){
			if(akceptacje[i].compareTo("") == 0){
				if(wlasciciele[i].compareTo("") == 0){
					//jeśli nie ma właściciela, linię się akceptuje
					akceptacje[i] = "Zaakceptowana";
				}else if(stare_ilosci[i].compareTo(nowe_ilosci[i]) == 0 &&
						stare_wartosci[i].compareTo(nowe_wartosci[i]) == 0 &&
						stare_podatki[i].compareTo(nowe_podatki[i]) == 0){
					//linię się akceptuje jeśli ilość, wartość i kod podatku nie zostały zmienione
					akceptacje[i] = "Zaakceptowana";
				}else{
					// Keeps each owner once, in order of first appearance, even if they own
					// several changed lines.
					if(assignments.contains(wlasciciele[i]) == false){
		                assignments.add(wlasciciele[i]);		                
		            }	
		    	}
		    }

		}
		String statusy = "";
		for( int j=0; j<akceptacje.length; j++ ){
    	    if(j > 0) statusy = statusy.concat(";");
    	    statusy = statusy.concat(akceptacje[j]);
		}
		// The updated statuses are written back even when the returned list is empty, so accepted
		// lines stay accepted.
		processContextMap.put("t4_status_linii", statusy);
		
		for( int j=0; j<assignments.size(); j++ ){
    	    if(j > 0) answer = answer.concat(";");
    	    answer = answer.concat(assignments.get(j));
		}
		
		
		return answer;
	}
	
	/**
	 * Returns the activityId of the entry with the latest taskFinish, or null for an empty list.
	 * Entries missing either key, or with an unparsable date, are skipped. Because after is
	 * strict, the first of several equal dates wins.
	 */
	private static String WybierzNajnowszeZadanie(List<Map<String, String>> listaZadan){
		String activityId = null;
		Date poprzedniaData = null;
		for(int i=0; i<listaZadan.size(); i++){
			Map<String, String> zadanie = listaZadan.get(i);
			if(zadanie.containsKey("taskFinish") && zadanie.containsKey("activityId")){
				try {
					// The pattern uses hh, the 12-hour field, with no AM/PM marker.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					Date nowaData = sdf.parse(zadanie.get("taskFinish"));
					log.debug("ActivityId: ".concat(zadanie.get("activityId")));
	                if( poprzedniaData == null || nowaData.after(poprzedniaData)){
	                    activityId = zadanie.get("activityId");
	                    poprzedniaData = nowaData;
	                }	
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
				}
			}			
		}
		return activityId;
	}

}
