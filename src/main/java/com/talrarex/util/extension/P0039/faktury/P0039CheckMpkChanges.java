/*
 * Recomputes per-line invoice approval state after an approval or forwarding activity and picks
 * the next value of "dzialanie" for the workflow. Line data sits in the activity context as
 * parallel semicolon-joined strings, where index i of every "t2_" column is the same line. execute
 * reads the context and branches on the action. For approve actions it maps each line's action to
 * a status. For forward actions it either assigns approvers to every MPK line (no earlier approval
 * activity is found) or compares against the latest finished approval activity's context and
 * resets changed lines. Lines still lacking an action decide between another approval round and
 * the end, and the map is written back to both activity and process.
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

public class P0039CheckMpkChanges {
	public static Logger log = Logger.getLogger(P0039CheckMpkChanges.class);
	
	/**
	 * The tool-agent parameters carry strings in the_value; trans is not read.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception {
		log.trace("*************** faktury.P0039CheckMpkChanges ********");
		// parametry
    	String sProcessId = (String) processId.the_value;
    	String sActivityId = (String) activityId.the_value;
    	
    	// zmienne lokalne
    	String sError			= null;

		try {
			ProcessService processService		= ServiceFactory.getProcessService();
			ActivityService activityService 	= ServiceFactory.getActivityService();
			// pobieranie wartości zmiennych
	    	Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			// The context passes through P0039Tools.usunPusteZamowienia before any column is read,
			// so every later step sees its result.
			P0039Tools.usunPusteZamowienia(activityContextMap);
	    	
	    	String sDzialanie = (String) activityContextMap.get("dzialanie");
	    	log.debug("Wykonane działanie: "+sDzialanie);
			
			// A missing "dzialanie" makes compareTo throw NullPointerException, which lands in the
			// catch below: a comment is added and the exception is rethrown.
			if (sDzialanie.compareTo("AKCEPTACJA") == 0 ||
				sDzialanie.compareTo("AKCEPTUJ") == 0) {
				// zmiana statusu na "zaakceptowana"
				Boolean czyWszyscyZaakceptowali = zmianaStatusowLiniiPoAkceptacji(activityContextMap);
        		
				// Some line still has an empty action, so only the owners of such lines become the
				// next assignees.
				if (!czyWszyscyZaakceptowali) {
	    			String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
					activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");
					log.debug("Kolejni akceptujący: "+assignment);
	    		} else {
	    			activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");	// przesuwamy do kolejnego zadania
	    		}
			} else if (sDzialanie.compareTo("PRZEKAZ") == 0 ||
					   sDzialanie.compareTo("PRZEKAZAKCEPTACJA") == 0) {
				// Akcja przekazania zadania akceptacji. Pobierz mapę przed edycją i porównaj dane linii - jeśli zmieniono, zresetuj status akceptacji linii
				Map<String, Object> mapBeforeEdit = pobierzMapePrzedEdycja(sProcessId, sActivityId);
				// Stays false on first submission, so that path always leads to another approval
				// round.
				Boolean czyWszyscyZaakceptowali = false;
				
				// Null when no finished "Akceptacja faktury gotówkowej" activity with a parseable
				// finish date exists for this process.
				if (mapBeforeEdit == null) {
					log.debug("Pierwsze przesłanie do akceptacji.");
					uzupelnienieTabeliMpk(activityContextMap);
				} else {
					log.debug("Przesłanie do akceptacji po zmianach.");
					czyWszyscyZaakceptowali = zmianaStatusowLiniiPoEdycji(activityContextMap, mapBeforeEdit);
				}
				
				if (!czyWszyscyZaakceptowali) {
	    			String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
					activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");
					log.debug("Kolejni akceptujący: "+assignment);
				} else {
					activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");	// przesuwamy do kolejnego zadania
				}
			} else {
				// An unknown action is only logged: "dzialanie" keeps its value and the context is
				// still saved below.
				sError = "Działanie \"" + sDzialanie + "\" nie zostało przewidziane w metodzie!";
				log.error(sError);
			}
			String sDzialanie2 = (String) activityContextMap.get("dzialanie");
			// Must be non-null whenever the action is "KONIEC AKCEPTACJI", or indexOf throws.
			String kolumnaAkceptacji = (String) activityContextMap.get("t2_status_linii");
			
			if (sDzialanie2.compareTo("KONIEC AKCEPTACJI") == 0) {
				// Substring search over the whole joined string, so "Odrzucona;Zaakceptowana"
				// yields "Tak" because one line is accepted.
				if (kolumnaAkceptacji.indexOf("Zaakceptowana") >= 0) {
					activityContextMap.put("czy_cokolwiek_zaakceptowano", "Tak");
					log.debug("Są linie zaakceptowane, więc wysyłamy do SAP."); 
				} else {
					activityContextMap.put("czy_cokolwiek_zaakceptowano", "");
					log.debug("Brak zaakceptowanych linii, nie wysyłamy do SAP.");
				}
			}
			
			// wysyłanie zmiennych
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			// The same map is written to the activity and to the process, so process-level
			// variables follow the line columns.
			processService.setProcessContext(sProcessId, activityContextMap);
			log.debug("Nowe działanie: "+(String) activityContextMap.get("dzialanie"));
			
		} 
		catch(Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);

        	// Before rethrowing, the error text is stored as a comment and
        	// P0039Tools.pobierzIZapiszMape is called for this activity.
        	P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
        	P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
        	throw e;
		}
		
		log.trace("*************** faktury.P0039CheckMpkChanges finished ********");
	}
	
	/**
	 * Ustawia statusy linii na podstawie akcji ("Potwierdzam" / "Odrzucam").
	 * Zwraca true, jeśli żadna linia nie ma pustej akcji.
	 */
	private static Boolean zmianaStatusowLiniiPoAkceptacji(Map<String, Object> mapa) {
		// split with limit -1 keeps trailing empty fields, so "Potwierdzam;Odrzucam;" gives three
		// entries, statuses "Zaakceptowana;Odrzucona;" and a false result. An unknown non-empty
		// action gets an empty status yet is not counted as pending.
		Boolean czyWszystkieZaakceptowane = false;
		String akceptacje[] = ((String) mapa.get("t2_akcja")).split(";", -1);	//"Potwierdzam" lub "Odrzucam"
		String statusy = "";
		Boolean czyIstniejaPuste = false;
		
		for (int i=0; i<akceptacje.length; i++) {
			String temp = "";
			if (akceptacje[i].compareTo("Potwierdzam") == 0) {
				temp = "Zaakceptowana";
			} else if (akceptacje[i].compareTo("Odrzucam") == 0) {
				temp = "Odrzucona";
			}  else if (akceptacje[i].compareTo("") == 0) {
				czyIstniejaPuste = true;
			}
			if (i > 0) {
				statusy = statusy.concat(";");
			}
			statusy = statusy.concat(temp);
			// Rewritten on every pass, and only the last write holds all lines; with zero
			// iterations the column is untouched.
			mapa.put("t2_status_linii", statusy);
		}
		czyWszystkieZaakceptowane = !czyIstniejaPuste;	
		return czyWszystkieZaakceptowane;
	}
	
	/**
	 * Porównuje dane liniowe i ustawia status na akceptacja.
	 */
	private static Boolean zmianaStatusowLiniiPoEdycji(Map<String, Object> mapAfterEdit, Map<String, Object> mapBeforeEdit) throws Exception {	
		// Both currencies must be non-null, since compareTo throws on null.
		String beWaluta = (String) mapBeforeEdit.get("waluta");
		String aeWaluta = (String) mapAfterEdit.get("waluta");
		
		// sprawdzamy czy zmieniono walutę. Jeśli tak, ustawiamy na "Do akceptacji" linie już zaakceptowane lub odrzucone
		if (beWaluta.compareTo(aeWaluta) != 0) {
			// Currency changed: decided lines get their action cleared so they are approved again,
			// while undecided lines keep any action. Example: statuses "Zaakceptowana;;Odrzucona",
			// actions "Potwierdzam;x;Odrzucam" become ";x;". statusy needs at least as many
			// entries as akceptacje.
			String[] akceptacje = ((String) mapAfterEdit.get("t2_akcja")).split(";", -1); // pobranie wcześniejszych akceptacji
			String[] statusy = ((String) mapAfterEdit.get("t2_status_linii")).split(";", -1); // pobranie statusów linii
			String noweAkceptacje = "";
			
			for (int i=0; i<akceptacje.length; i++) {
				if (i > 0) {
					noweAkceptacje = noweAkceptacje.concat(";");
				}
				if (statusy[i].compareToIgnoreCase("Zaakceptowana") == 0 ||	
					statusy[i].compareToIgnoreCase("Odrzucona") == 0) {
					noweAkceptacje = noweAkceptacje.concat("");
				} else {
					noweAkceptacje = noweAkceptacje.concat(akceptacje[i]);
				}	
			}
			mapAfterEdit.put("t2_akcja", noweAkceptacje);
		// sprawdzamy czy zmianie uległy dane dot MPK. Jesli tak, wtedy zmieniamy status na "do akceptacji" ale nie zmieniamy statusów dotychczasowych linii
		} else {
			// Before-edit columns are indexed by the after-edit position, so a line kept at index
			// i needs entries at i in all of them.
			String[] beNumeryMpk = ((String) mapBeforeEdit.get("t2_nr_mpk")).split(";", -1);
			String[] beIndeksy = ((String) mapBeforeEdit.get("t2_indeks")).split(";", -1);
			String[] beJednostki = ((String) mapBeforeEdit.get("t2_jednostka")).split(";", -1);
			String[] beDekretacje = ((String) mapBeforeEdit.get("t2_dekretacja")).split(";", -1);
			String[] beIlosciZafakturowane = ((String) mapBeforeEdit.get("t2_ilosc_zafakturowana")).split(";", -1);
			String[] beWartosci = ((String) mapBeforeEdit.get("t2_wartosc")).split(";", -1);
			String[] beWlasciciele = ((String) mapBeforeEdit.get("t2_akceptujacy_login")).split(";", -1); // pobranie przypisanych akceptujących
			String[] beAkcje = ((String) mapBeforeEdit.get("t2_akcja")).split(";", -1);
			String[] beStatusy = ((String) mapBeforeEdit.get("t2_status_linii")).split(";", -1);
			
			String[] aeNumeryMpk = ((String) mapAfterEdit.get("t2_nr_mpk")).split(";", -1);
			String[] aeIndeksy = ((String) mapAfterEdit.get("t2_indeks")).split(";", -1);
			String[] aeJednostki = ((String) mapAfterEdit.get("t2_jednostka")).split(";", -1);
			String[] aeDekretacje = ((String) mapAfterEdit.get("t2_dekretacja")).split(";", -1);
			String[] aeIlosciZafakturowane = ((String) mapAfterEdit.get("t2_ilosc_zafakturowana")).split(";", -1);
			String[] aeWartosci = ((String) mapAfterEdit.get("t2_wartosc")).split(";", -1);
			
			String noweNumeryMpk = "";
			String noweIndeksy = "";
			String noweJednostki = "";
			String noweDekretacje = "";
			String noweIlosciZafakturowane = "";
			String noweWartosci = "";
			String noweWlasciciele = "";
			String noweWlascicieleDane = "";
			String noweAkcje = "";
			String noweStatusy = "";
			
			// The after-edit MPK column sets the line count; lines past the old count fail the i <
			// beNumeryMpk.length test and are treated as new.
			for (int i=0; i<aeNumeryMpk.length; i++) {
				if (i > 0) {
					noweNumeryMpk = noweNumeryMpk.concat(";");
					noweIndeksy = noweIndeksy.concat(";");
					noweJednostki = noweJednostki.concat(";");
					noweDekretacje = noweDekretacje.concat(";");
					noweIlosciZafakturowane = noweIlosciZafakturowane.concat(";");
					noweWartosci = noweWartosci.concat(";");
					noweWlasciciele = noweWlasciciele.concat(";");
					noweWlascicieleDane = noweWlascicieleDane.concat(";");
					noweAkcje = noweAkcje.concat(";");
					noweStatusy = noweStatusy.concat(";");
				}
				// A line is kept only if its position, all six data columns and a decided prior
				// status match. Example: same MPK, index, unit, decree, quantity and value with
				// old status "Odrzucona" keeps owner, action and status, while a changed value
				// makes the line pending.
				if (i < beNumeryMpk.length &&
					aeNumeryMpk[i].compareTo(beNumeryMpk[i]) == 0 &&
					aeIndeksy[i].compareTo(beIndeksy[i]) == 0 &&
					aeJednostki[i].compareTo(beJednostki[i]) == 0 &&
					aeDekretacje[i].compareTo(beDekretacje[i]) == 0 &&
					aeIlosciZafakturowane[i].compareTo(beIlosciZafakturowane[i]) == 0 &&
					aeWartosci[i].compareTo(beWartosci[i]) == 0 &&
					(beStatusy[i].compareTo("Odrzucona")==0 || beStatusy[i].compareTo("Zaakceptowana")==0)) {
					// Linia bez zmian. Przepisujemy poprzednie wartości, aby na pewno nie zostały nadpisane
					noweNumeryMpk = noweNumeryMpk.concat(beNumeryMpk[i]);
					noweIndeksy = noweIndeksy.concat(beIndeksy[i]);
					noweJednostki = noweJednostki.concat(beJednostki[i]);
					noweDekretacje = noweDekretacje.concat(beDekretacje[i]);
					noweIlosciZafakturowane = noweIlosciZafakturowane.concat(beIlosciZafakturowane[i]);
					noweWartosci = noweWartosci.concat(beWartosci[i]);
					noweWlasciciele = noweWlasciciele.concat(beWlasciciele[i]);
					noweWlascicieleDane = noweWlascicieleDane.concat(Tools.GetRealUserName(beWlasciciele[i]));
					noweAkcje = noweAkcje.concat(beAkcje[i]);
					noweStatusy = noweStatusy.concat(beStatusy[i]);
				} else {
					// Linia zmieniona lub jeszcze nierozpatrzona. Uzupełniamy wartości liniowe i szukamy dla nich akceptującego
					noweNumeryMpk = noweNumeryMpk.concat(aeNumeryMpk[i]);
					noweIndeksy = noweIndeksy.concat(aeIndeksy[i]);
					noweJednostki = noweJednostki.concat(aeJednostki[i]);
					noweDekretacje = noweDekretacje.concat(aeDekretacje[i]);
					noweIlosciZafakturowane = noweIlosciZafakturowane.concat(aeIlosciZafakturowane[i]);
					noweWartosci = noweWartosci.concat(aeWartosci[i]);
					
					// The owner lookup takes the responsible person from the before-edit map and
					// the process definition "ax_fakt".
					String osobaOdpowiedzialna = (String) mapBeforeEdit.get("osoba_odpowiedzialna_login");
					ArrayList<String> osobyDoPorownania = new ArrayList<String>();
					osobyDoPorownania.add(osobaOdpowiedzialna);
					
					String owner = P0039Tools.pobierzWlascicielaMpk(aeNumeryMpk[i], osobyDoPorownania, "ax_fakt");
					noweWlasciciele = noweWlasciciele.concat(owner);
					noweWlascicieleDane = noweWlascicieleDane.concat(Tools.GetRealUserName(owner));
					// Empty action and status make the line pending, so its owner appears among
					// the next assignees.
					noweAkcje = noweAkcje.concat("");
					noweStatusy = noweStatusy.concat("");
				}
			}
			mapAfterEdit.put("t2_nr_mpk", noweNumeryMpk); 
			mapAfterEdit.put("t2_indeks", noweIndeksy);
			mapAfterEdit.put("t2_jednostka", noweJednostki);
			mapAfterEdit.put("t2_dekretacja", noweDekretacje);
			mapAfterEdit.put("t2_ilosc_zafakturowana", noweIlosciZafakturowane);
			mapAfterEdit.put("t2_wartosc", noweWartosci);
			mapAfterEdit.put("t2_akceptujacy_login", noweWlasciciele);
			mapAfterEdit.put("t2_akceptujacy", noweWlascicieleDane);
			mapAfterEdit.put("t2_akcja", noweAkcje);
			mapAfterEdit.put("t2_status_linii", noweStatusy);
		}		
		// Statuses are rebuilt from the final actions, so kept lines regain their status and reset
		// lines turn empty. The returned flag tells execute whether any line is still pending.
		return zmianaStatusowLiniiPoAkceptacji(mapAfterEdit);
	}
	
	/**
	 * Pobiera zadanie akceptacji sprzed edycji i zwraca jego mape.
	 */
	private static Map<String, Object> pobierzMapePrzedEdycja(String processId, String activityId) throws Exception {
		// Returns the full context of the newest finished approval activity, or null.
		Map<String, Object> answer = null;		
		String processDefId						= "ax_fakt";
		String activityNameBeforeEdit			= "Akceptacja faktury gotówkowej";
		
		List<Map<String, String>> listaZadan = P0039Tools.FindActivitiesForProcessId(processDefId, processId, activityNameBeforeEdit);
		String activityIdBeforeEdit = WybierzNajnowszeZadanie(listaZadan); // pobrane id ostatniej akceptacji (najnowszej pod datą zakończenia)
		
		if (activityIdBeforeEdit != null) {
			ActivityService activityService 	= ServiceFactory.getActivityService();
			answer = activityService.getActivityContext(processId,activityIdBeforeEdit);
		}
		return answer;
	}
	
	/**
	 * Zwraca rozdzieloną średnikami listę akceptujących (bez powtórzeń) dla linii bez akcji.
	 * Jeśli liczba akcji nie zgadza się z liczbą akceptujących, zwraca wszystkich akceptujących.
	 */
	private static String pobierzOsobyDoAkceptacji(Map<String, Object> processContextMap) {
		log.debug("t2_akcja: "+(String) processContextMap.get("t2_akcja"));
		log.debug("t2_akceptujacy_login: "+(String) processContextMap.get("t2_akceptujacy_login"));
		ArrayList<String> assignments = new ArrayList<String>();
		String answer = "";
		// The actions string must be present, and so must the owner logins below, or the cast
		// result throws NullPointerException on split.
		String[] akceptacje = ((String) processContextMap.get("t2_akcja")).split(";", -1); 
		String[] wlasciciele = ((String) processContextMap.get("t2_akceptujacy_login")).split(";", -1);
		
		for (int i=0; i<wlasciciele.length; i++) {
			// Guards only the log line: when actions are shorter than owners, akceptacje[i] throws
			// and is logged here.
			try {
				log.debug(wlasciciele[i]+", akcja: "+ akceptacje[i]);
			} catch (Exception e) {
				log.error(e);
			}
			// If the column lengths differ, every owner is taken. Otherwise only owners of empty
			// actions are taken, e.g. actions "Potwierdzam;;" with owners "a;b;b" give "b", in
			// first-occurrence order.
			if ((akceptacje == null) || (akceptacje.length <= 0) || (akceptacje.length != wlasciciele.length) || (akceptacje[i].compareTo("") == 0)) {
				if (!assignments.contains(wlasciciele[i])) {
					log.debug("dodawanie wlascicela: "+ wlasciciele[i]);
					assignments.add(wlasciciele[i]);
				}
			}
		}
		
		// Owners are joined with ";", giving an empty string when none qualify.
		for (int j=0; j<assignments.size(); j++) {
			if (j > 0) {
				answer = answer.concat(";");
			}
			answer = answer.concat(assignments.get(j));
		}
		log.debug("osobyDoAkceptacji: "+ answer);
		
		return answer;
	}

	/**
	 * Zwraca id ostatniego ukończonego zadania z listy
	 */
	private static String WybierzNajnowszeZadanie(List<Map<String, String>> listaZadan) {
		// Entries missing "taskFinish" or "activityId" are skipped. Since after() is strict, the
		// first entry wins a tie.
		String activityId = null;
		Date poprzedniaData = null;
		
		for (int i=0; i<listaZadan.size(); i++) {
			Map<String, String> zadanie = listaZadan.get(i);
			if (zadanie.containsKey("taskFinish") && zadanie.containsKey("activityId")) {
				try {
					java.util.Date nowaData = null;
				    // The first format tried is "yyyy-MM-dd HH:mm:ss", then the Date.toString
				    // layout; a value unparseable in both is logged and ignored.
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					nowaData = sdf.parse(zadanie.get("taskFinish"));
					if (poprzedniaData == null || nowaData.after(poprzedniaData)) {
						activityId = zadanie.get("activityId");
						poprzedniaData = nowaData;
					}
				} catch (ParseException  e) {
					log.error(e.getMessage(), e);
					
					log.debug("trying: EEE MMM dd HH:mm:ss z yyyy");
					SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
					java.util.Date nowaData = null;
					try {
						nowaData = sdf2.parse(zadanie.get("taskFinish"));
						if (poprzedniaData == null || nowaData.after(poprzedniaData)) {
							activityId = zadanie.get("activityId");
							poprzedniaData = nowaData;
						}
					} catch (ParseException e1) {
						log.error(e1.getMessage(), e1);
					}
				}
			}
		}
		return activityId;
	}
	
	/**
	 * Metoda uzupełniająca tabelę MPK o akceptujących wydatki. Uruchamiana przy pierwszym wysłaniu do akcepatcji.
	 */
	private static void uzupelnienieTabeliMpk(Map<String, Object> mapa) throws Exception {
		// Produces one owner per MPK number and an empty status per line, e.g. three numbers give
		// statuses ";;". "t2_akcja" is left as it is.
		String[] numeryMpk = ((String) mapa.get("t2_nr_mpk")).split(";", -1);
		String formaPlatnosci = (String) mapa.get("forma_platnosci");
		String wlasciciele = "";
		String wlascicieleDane = "";
		String statusy = "";
		
		for (int i=0; i<numeryMpk.length; i++) {
			if (i > 0) {
				wlasciciele = wlasciciele.concat(";");
				wlascicieleDane = wlascicieleDane.concat(";");
				statusy = statusy.concat(";");
			}
			String osobaOdpowiedzialna = (String) mapa.get("osoba_odpowiedzialna_login");
			ArrayList<String> osobyDoPorownania = new ArrayList<String>();
			osobyDoPorownania.add(osobaOdpowiedzialna);
			
			String owner = P0039Tools.pobierzWlascicielaMpk(numeryMpk[i], osobyDoPorownania, "ax_fakt");
			
			// For payment form "G", when the purchaser equals the owner (ignoring case), the first
			// superior from P0039Tools.getUserSuperior replaces the owner; with no superiors the
			// owner stays. Here the purchaser login must be non-null, since the debug concat
			// throws on null.
			if (formaPlatnosci.equals("G"))
			{
				String replaceAll = owner.replace(";", "");
				String dokonujacyZakupu = (String) mapa.get("dokonujacy_zakupu_gotowkowego_login");
				log.debug("wlasciciel: ".concat(owner));
				log.debug("dokonujacy zakupu: ".concat(dokonujacyZakupu));
				
				if (dokonujacyZakupu.equalsIgnoreCase(owner)) {
					log.debug("dokonujacy zakupu gotowkowego i wlasciciel mpk to te same osoby - szukam przelozonego");
					List<String> superiors = P0039Tools.getUserSuperior(owner);
					if (superiors != null && superiors.size()>0) {
						String superior = superiors.get(0);
						log.debug("przelozony: ".concat(superior));
						owner = superior;
					}
				}
				replaceAll = replaceAll.concat(";");
			}
			wlasciciele = wlasciciele.concat(owner);
			wlascicieleDane = wlascicieleDane.concat(Tools.GetRealUserName(owner));
			statusy = statusy.concat("");
		}
		log.debug("wlasciciele: "+wlasciciele);
		log.debug("wlascicieleDane: "+wlascicieleDane);
		log.debug("statusy: "+statusy);
		// Stores owner logins, their display names from Tools.GetRealUserName, and statuses as
		// parallel columns.
		mapa.put("t2_akceptujacy_login", wlasciciele);
		mapa.put("t2_akceptujacy", wlascicieleDane);
		mapa.put("t2_status_linii", statusy);
	}
	
}
