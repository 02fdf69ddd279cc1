/*
 * Decides whether an invoice with discrepancies needs more line-level acceptance, and records the
 * next step in the workflow variable "dzialanie". execute reads the activity context and branches
 * on the action taken. "PRZEKAZ" only checks whether every line status is filled. "AKCEPTACJA"
 * first compares the invoice net value with the summed line values. It then either assigns MPK
 * owners on the first pass, or merges the edited lines with the context of the latest earlier
 * acceptance activity. Per-line data live in parallel ';'-joined strings indexed by line position,
 * and the updated map is written to both the activity and the process context.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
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

public class P0039CheckAcceptationRozbieznosci {

	private static Logger log = Logger.getLogger(P0039CheckAcceptationRozbieznosci.class);

	/**
	 * The three parameters carry Strings in the_value; any exception is logged, recorded as a
	 * comment on the activity and rethrown to the workflow engine.
	 */
	public static void execute(final AppParameter trans, final AppParameter processId, final AppParameter activityId)
			throws Exception {
		log.trace("*************** faktury.P0039CheckAcceptationRozbieznosci ********");

		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;
		try {
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();

			// zmienne zadania
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);

			// This runs on the map before any line column is read, so every later split sees the
			// context as this call leaves it.
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			String dzialanie = (String) activityContextMap.get("dzialanie");
			log.debug("Wykonane działanie: "+dzialanie);
			
			// A missing "dzialanie" makes compareTo throw here, which lands in the catch block
			// below.
			if(dzialanie.compareTo("PRZEKAZ")==0){
				Boolean czyWszyscyZaakceptowali = zmianaStatusowLiniiPoAkceptacji(activityContextMap);
				
				// pobierzOsobyDoAkceptacji also rewrites t4_status_linii, auto-accepting lines
				// that need no owner; its result is stored even when empty in this branch.
				if(!czyWszyscyZaakceptowali){
					String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
					activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");	
					log.debug("Kolejni akceptujący: "+assignment);
				}else{
					activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
				}
			}else if(dzialanie.compareTo("AKCEPTACJA")==0){
				Boolean czyKoniecznaAkceptacja = sprawdzCzyKoniecznaAkceptacja(activityContextMap);
				
				if(czyKoniecznaAkceptacja){
					log.debug("Z porównania kwot faktury i zamówienia wynika, że konieczna jest akceptacja");
					String czyNowaRozbieznosc = (String)activityContextMap.get("czyNowaRozbieznosc");
					// Null when czyNowaRozbieznosc is "Tak" or no earlier acceptance activity was
					// found, which is treated as the first submission.
					Map<String, Object> mapBeforeEdit = pobierzMapePrzedEdycja(sProcessId, sActivityId, czyNowaRozbieznosc);
					
					Boolean czyWszyscyZaakceptowali = false;
					if(mapBeforeEdit == null){
						log.debug("Pierwsze przesłanie do akceptacji.");
						przypisanieWlascicieliMpkow(activityContextMap);
					}else{
						log.debug("Przesłanie do akceptacji po zmianach.");
						czyWszyscyZaakceptowali = zmianaStatusowLiniiPoEdycji(activityContextMap, mapBeforeEdit);
					}
					
					if(!czyWszyscyZaakceptowali){
						String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
						// An empty result means every pending line was auto-accepted, so
						// acceptance ends instead of going to nobody.
						if(assignment.compareTo("")!=0){
							activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
							activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");	
							log.debug("Kolejni akceptujący: "+assignment);
						}else{
							log.debug("Assignment jest pusty, nie jest wymagana akceptacja.");
							activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
						}
					}else{
						activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
					}
				}else{
					log.debug("Z porównania kwot faktury i zamówienia wynika, że akceptacja nie jest potrzebna, lub podłączono nowe zamówienie.");
					activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
				}
			}else{
				// For an unknown action the context is still saved with "dzialanie" unchanged, and
				// the message is added as a comment below.
				sError = "Działanie \"" + dzialanie + "\" nie zostało przewidziane w metodzie!";
				log.error(sError);
			}
			// The same map is saved to both the activity and the process context, so later
			// activities see the new statuses and action.
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			log.debug("Nowe działanie: "+(String) activityContextMap.get("dzialanie"));
			log.error("error_msg: " + sError);
			if (sError != null) {
				P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			}

		} catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			// On failure the error comment is added first, then P0039Tools.pobierzIZapiszMape runs
			// before the exception is rethrown.
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}
		log.trace("*************** faktury.P0039CheckAcceptationRozbieznosci finished ********");
	}

	/**
	 * Returns false when a new order line is attached or there are no line values. Otherwise it
	 * returns true only when the invoice header net value exceeds the sum of the decreed lines.
	 */
	private static Boolean sprawdzCzyKoniecznaAkceptacja(Map<String, Object> processContextMap) {
		Boolean answer = true;
		String liniaDodanegoZamowienia = (String)processContextMap.get("linia_nowego_zamowienia");
		
		// A null linia_nowego_zamowienia throws here; only the empty string enters the comparison.
		if(liniaDodanegoZamowienia.compareTo("")==0){
			String wartosciLinii = (String)processContextMap.get("t4_wartosc_netto");
			String kolumnaDekretacji = (String)processContextMap.get("t4_dekretacja");
			
			log.debug("wartoscLinii: "+wartosciLinii+", kolumnDekretacji: "+kolumnaDekretacji);
			
			// Amounts are compared as whole cents to avoid Double rounding: 100.50 becomes 10050.
			Long wartoscFaktury = Math.round((Double)processContextMap.get("wartosc_netto") * 100);
			
			if(wartosciLinii.compareTo("")==0){
				answer = false;
			}else{
				Long zsumowaneLinie = new Long(0);
				
				// The -1 limit keeps trailing empty fields, so the value and decree columns stay
				// aligned by index; dekretacje must have at least as many fields as temp.
				String[] temp = wartosciLinii.split(";", -1);
				String[] dekretacje = kolumnaDekretacji.split(";", -1);
				
				for(int i=0; i<temp.length; i++){
					// Only lines with a non-empty decree count. Example: values "60,25;40,25;5"
					// with decrees "A;B;" sum to 6025+4025=10050, so a header of 100.50 needs no
					// acceptance, while 100.60 (10060) does.
					if(dekretacje[i].compareTo("") != 0){
						String sLiczba = temp[i];
						if(sLiczba.compareTo("")!=0){
							try{
								Double dLiczba = Double.valueOf(sLiczba.replace(",", "."));
								Long liczba = Math.round(dLiczba*100);
								zsumowaneLinie = zsumowaneLinie + liczba;
							}catch (NumberFormatException e) {
								log.info("Błąd przetwarzania na liczbe ciągu: ".concat(sLiczba));
				            }
						}
					}
				}
				try{
					log.debug("Porównanie liczb. Naglowek faktury: ".concat(String.valueOf(wartoscFaktury)).concat(" Suma linii: ").concat(String.valueOf(zsumowaneLinie)));
					
					if(wartoscFaktury.compareTo(zsumowaneLinie)<=0){
						answer = false;
					}else{
						answer = true;
					}
				}catch (NumberFormatException e) {
					log.info("Błąd przetwarzania wartości netto faktury na liczbę: ".concat(String.valueOf(wartoscFaktury)));
					answer = true;
	            }
			}
		}else{
			answer = false;
		}
		
		return answer;
	}

	/**
	 * Looks up the owner of each MPK in t4_numer_mpk for process definition "ax_fakt" and stores
	 * logins and display names as two parallel ';'-joined columns. An empty MPK yields empty
	 * entries so positions stay aligned: "M1;;M2" gives "loginA;;loginB".
	 */
	private static void przypisanieWlascicieliMpkow(Map<String, Object> mapa) throws Exception {
		String[] mpk = ((String)mapa.get("t4_numer_mpk")).split(";", -1);
		String wlascicieleDane = "";
		String wlascicieleLoginy = "";
		String wlascicielDane = null;
		String wlasciciel = null;
		for(int i=0; i<mpk.length; i++){
			if(mpk[i].compareTo("")==0){
				wlascicielDane = "";
				wlasciciel = "";
			}else{
				wlasciciel = P0039Tools.pobierzWlascicielaMpk(mpk[i], null, "ax_fakt");
				wlascicielDane = Tools.GetRealUserName(wlasciciel);
			}
			
			if(i>0){
				wlascicieleLoginy = wlascicieleLoginy.concat(";").concat(wlasciciel);
				wlascicieleDane = wlascicieleDane.concat(";").concat(wlascicielDane);
			}else{
				wlascicieleLoginy = wlasciciel;
				wlascicieleDane = wlascicielDane;
			}
		}
		
		mapa.put("t4_akceptujacy_login", wlascicieleLoginy);
		mapa.put("t4_akceptujacy", wlascicieleDane);
		
	}

	/**
	 * True only when no field of t4_status_linii is empty; because of the -1 split, "" and
	 * "Zaakceptowana;" both give false.
	 */
	private static Boolean zmianaStatusowLiniiPoAkceptacji(Map<String, Object> mapa) {
		Boolean czyWszystkieZaakceptowane = false;
		
		String[] akceptacje = ((String)mapa.get("t4_status_linii")).split(";", -1);
		Boolean czyIstniejaPuste = false;
		for(int i=0; i<akceptacje.length; i++){
			if(akceptacje[i].compareTo("")==0){
				czyIstniejaPuste = true;
			}
		}
		czyWszystkieZaakceptowane = !czyIstniejaPuste;
		
		return czyWszystkieZaakceptowane;
	}

	/**
	 * Merges the edited line columns with those from the earlier acceptance activity, then reports
	 * whether every line status is filled. A currency change clears all statuses instead.
	 */
	private static Boolean zmianaStatusowLiniiPoEdycji(Map<String, Object> mapAfterEdit, Map<String, Object> mapBeforeEdit) {
		String beWaluta = (String)mapBeforeEdit.get("waluta");
		String aeWaluta = (String)mapAfterEdit.get("waluta");
		if(beWaluta.compareTo(aeWaluta)!=0){
			// zmiana waluty - wszystkie statusy linii są czyszczone
			String[] statusy = ((String)mapAfterEdit.get("t4_status_linii")).split(";", -1);
			// For n lines this builds n-1 semicolons, i.e. n empty statuses: three lines become
			// ";;".
			String noweStatusy = "";
			for(int i=0; i<statusy.length; i++){
				if(i>0){
					noweStatusy = noweStatusy.concat(";");
				}
			}
			mapAfterEdit.put("t4_status_linii", noweStatusy);
		}else{
			//rozbicie po edycji
			String[] beNoweIlosci = ((String)mapBeforeEdit.get("t4_nowa_ilosc")).split(";", -1);
			String[] beNoweWartosci = ((String)mapBeforeEdit.get("t4_nowa_wartosc_netto")).split(";", -1);
			String[] beNowePodatki = ((String)mapBeforeEdit.get("t4_nowy_kod_podatku")).split(";", -1);
			String[] beWyjasnienia = ((String)mapBeforeEdit.get("t4_wyjasnienie_rozbieznosci")).split(";", -1);
			String[] beStatusy = ((String)mapBeforeEdit.get("t4_status_linii")).split(";", -1);
			
			String[] aeNoweIlosci = ((String)mapAfterEdit.get("t4_nowa_ilosc")).split(";", -1);
			String[] aeNoweWartosci = ((String)mapAfterEdit.get("t4_nowa_wartosc_netto")).split(";", -1);
			String[] aeNowePodatki = ((String)mapAfterEdit.get("t4_nowy_kod_podatku")).split(";", -1);
			String[] aeWyjasnienia = ((String)mapAfterEdit.get("t4_wyjasnienie_rozbieznosci")).split(";", -1);
			
			String noweStatusy = "";
			String noweIlosci = "";
			String noweWartosci = "";
			String nowePodatki = "";
			String noweWyjasnienia = "";
			
			// The loop is bounded by the earlier status column, so every after-edit column must
			// have at least that many fields.
			for(int i=0; i<beStatusy.length; i++){
				if(i>0){
					noweStatusy = noweStatusy.concat(";");
					noweIlosci = noweIlosci.concat(";");
					noweWartosci = noweWartosci.concat(";");
					nowePodatki = nowePodatki.concat(";");
					noweWyjasnienia = noweWyjasnienia.concat(";");
				}
				
				//czy linia nie została edytowana po odrzuceniu
				if( (aeNoweIlosci[i].compareTo(beNoweIlosci[i])==0) && 
					(aeNoweWartosci[i].compareTo(beNoweWartosci[i])==0) && 
					(aeNowePodatki[i].compareTo(beNowePodatki[i])==0) && 
					(aeWyjasnienia[i].compareTo(beWyjasnienia[i])==0) &&
					(beStatusy[i].compareTo("Obciąż pracownika")==0 || beStatusy[i].compareTo("Zaakceptowana")==0)){
					
					// A line keeps its earlier status and values only if nothing was edited and it
					// was already "Obciąż pracownika" or "Zaakceptowana"; any other line takes the
					// edited values with an empty status, which sends it back for acceptance.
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
		
		return zmianaStatusowLiniiPoAkceptacji(mapAfterEdit);
	}

	/**
	 * Returns the context of the most recently finished "Akceptacja wyjaśnienia niezgodności przez
	 * właściciela MPK" activity of this process. It returns null when czyNowaRozbieznosc is "Tak"
	 * or no such activity has a usable finish time.
	 */
	private static Map<String, Object> pobierzMapePrzedEdycja(String processId, String activityId, String czyNowaRozbieznosc) throws Exception {
		Map<String, Object> answer = null;
		
		if(czyNowaRozbieznosc.compareTo("Tak")!=0){
			String processDefId = "ax_fakt";
			String activityNameBeforeEdit = "Akceptacja wyjaśnienia niezgodności przez właściciela MPK";
			
			List<Map<String,String>> listaZadan = P0039Tools.FindActivitiesForProcessId(processDefId, processId, activityNameBeforeEdit);
			
			String activityIdBeforeEdit = WybierzNajnowszeZadanie(listaZadan);

			if(activityIdBeforeEdit != null){
				ActivityService activityService = ServiceFactory.getActivityService();
				answer = activityService.getActivityContext(processId, activityIdBeforeEdit);
			}
		}
		
		return answer;
	}

	private static String pobierzOsobyDoAkceptacji(Map<String, Object> processContextMap) {
		ArrayList<String> assignments = new ArrayList<String>();
		String answer = "";
		
		String[] akceptacje = ((String)processContextMap.get("t4_status_linii")).split(";", -1);
		String[] wlasciciele = ((String)processContextMap.get("t4_akceptujacy_login")).split(";", -1);
		
		String[] stare_ilosci = ((String)processContextMap.get("t4_ilosc")).split(";", -1);
		String[] nowe_ilosci = ((String)processContextMap.get("t4_nowa_ilosc")).split(";", -1);
		
		String[] stare_wartosci = ((String)processContextMap.get("t4_wartosc_netto")).split(";", -1);
		String[] nowe_wartosci = ((String)processContextMap.get("t4_nowa_wartosc_netto")).split(";", -1);
		
		String[] stare_podatki = ((String)processContextMap.get("t4_kod_podatku")).split(";", -1);
		String[] nowe_podatki = ((String)processContextMap.get("t4_nowy_kod_podatku")).split(";", -1);
		
		for(int i=0; i<akceptacje.length; i++){
			if(akceptacje[i].compareTo("")==0){
				if(wlasciciele[i].compareTo("")==0){
					//Nie ma akceptującego. Empty MPK czy nieuzupełniony MPK
					akceptacje[i] = "Zaakceptowana";
				}else{
					if( stare_ilosci[i].compareTo(nowe_ilosci[i])==0 && 
						stare_wartosci[i].compareTo(nowe_wartosci[i])==0 &&
						stare_podatki[i].compareTo(nowe_podatki[i])==0){
						
						//nie zmieniono wartości. ewentualnie wyjąśnienie się zmieniło
						akceptacje[i] = "Zaakceptowana";
						
					}else{
						//Są akceptujący, wynika do zmiany i nie ma statusu zaakceptowana -> rekord do spushowania
						if(!assignments.contains(wlasciciele[i])){
							// The contains check keeps each owner once, even when they own several
							// changed lines.
							assignments.add(wlasciciele[i]);
						}
					}
				}
			}
		}
		
		String statusy = "";
		for(int j=0; j<akceptacje.length; j++){
			if(j>0){
				statusy = statusy.concat(";");
			}
			statusy = statusy.concat(akceptacje[j]);
		}
		processContextMap.put("t4_status_linii", statusy);
		
		for(int j=0; j<assignments.size(); j++){
			if(j>0){
				answer = answer.concat(";");
			}
			answer = answer.concat(assignments.get(j));
		}
		
		return answer;
	}

	/**
	 * Skips entries lacking taskFinish or activityId and entries whose date does not parse. Only a
	 * strictly later finish time replaces the current pick, so ties keep the earlier entry; an
	 * empty list returns null.
	 */
	private static String WybierzNajnowszeZadanie(List<Map<String,String>> listaZadan) {
		String activityId = null;
		Date poprzedniaData = null;
		
		for(int i=0; i<listaZadan.size(); i++){
			Map<String, String> zadanie = listaZadan.get(i);
			if(zadanie.containsKey("taskFinish") && zadanie.containsKey("activityId")){
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					Date nowaData = sdf.parse(zadanie.get("taskFinish"));
					log.debug("ActivityId: ".concat(zadanie.get("activityId")));
					
					if(poprzedniaData == null || nowaData.after(poprzedniaData)){
						activityId = zadanie.get("activityId");
						poprzedniaData = nowaData;
					}
				} catch (ParseException e) {
					log.error(e.getMessage(),e);
				}
			}
		}
		return activityId;
	}
}
