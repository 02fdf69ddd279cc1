/*
 * An automatic workflow step that reads an activity's context map, works out the next "dzialanie"
 * value and the per-line acceptance columns, and writes the same map back to both the activity and
 * its process. The table is kept as parallel strings split on ";" with limit -1, so index i in
 * every t2_ column is one line and trailing empty cells count. For an accept action, execute turns
 * each line's t2_akcja into t2_status_linii. For a forward action, it either fills in line owners
 * on the first pass or merges the edited table with the context of the latest earlier acceptance
 * activity, keeping lines already decided. While any line has an empty action, the distinct owners
 * of those lines become the next assignees.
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
 * Holds only static helpers; execute is the entry point and the others read and rewrite the same
 * context map it loads.
 */
public class CheckMpkChanges {

	//log4j logger
	private static Logger log = Logger.getLogger(CheckMpkChanges.class);

	/**
	 * The process and activity ids must arrive as Strings in the_value; the casts run before the
	 * try, so a failure there propagates without the error comment being added.
	 */
	public static void execute(	AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception {		
		log.debug("*************** agri.faktury.CheckMpkChanges ********");
		
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;
		try{
			//pobranie service
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();

			//pobranie wartosci z zadania i procesu
			Map<String,Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			String dzialanie = (String) activityContextMap.get("dzialanie");
			log.debug("Wykonane dzia\u0142anie: " + dzialanie);
			
			// A null "dzialanie" throws here, inside the try, so the catch adds a comment and
			// rethrows; "AKCEPTACJA" and "AKCEPTUJ" are handled identically.
			if(dzialanie.compareTo("AKCEPTACJA") == 0 || dzialanie.compareTo("AKCEPTUJ") == 0){
				// Also rewrites t2_status_linii in the map; the result is true only when no
				// t2_akcja cell is empty.
				Boolean czyWszyscyZaakceptowali = zmianaStatusowLiniiPoAkceptacji(activityContextMap);

				if(czyWszyscyZaakceptowali == false){
					// nie wszyscy zaakceptowali, wiec znajdujemy kolejnych akceptujacych
					String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
					// Holds the semicolon-joined logins of owners whose lines still have no
					// action, each login once.
					activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");
					log.debug("Kolejni akceptuj\u0105cy: " + assignment);
				}
				else{
					// wszyscy zaakceptowali, wiec konczymy akceptacje
					activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
				}
			}
			else if(dzialanie.compareTo("PRZEKAZ") == 0 || dzialanie.compareTo("PRZEKAZAKCEPTACJA") == 0){
				// Null when no earlier activity with the expected name has a finish time that
				// parses, which is what marks the first forward.
				Map<String,Object> mapBeforeEdit = pobierzMapePrzedEdycja(sProcessId, sActivityId);
				
				// na poczatku wszyscy sa do akceptacji
				Boolean czyWszyscyZaakceptowali = false;
				// On the first forward the flag stays false, so the next-acceptance branch below
				// always runs.
				if(mapBeforeEdit == null) { //pierwsze przekazanie do akceptacji bez edytowania
					log.debug("Pierwsze przes\u0142anie do akceptacji.");
					
					uzupelnienieTabeliMpk(activityContextMap);
				}
				else {
					log.debug("Przes\u0142anie do akceptacji po zmianach.");
					// Merges with the earlier context, and its result is recomputed from the
					// merged t2_akcja, so it is true only if every line kept a decided action.
					czyWszyscyZaakceptowali = zmianaStatusowLiniiPoEdycji(activityContextMap, mapBeforeEdit);
				}
				
				// sa jeszcze linie do akceptacji
				if(czyWszyscyZaakceptowali == false){ 
					String assignment = pobierzOsobyDoAkceptacji(activityContextMap);
					activityContextMap.put("osobyAkceptacjaFakturyGotowkowej", assignment);
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");
					log.debug("Kolejni akceptuj\u0105cy: " + assignment);
				}
				else{
					// wszystkie linie zaakceptowane
					activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
				}
			}
			else{
				// An unexpected action is only logged: "dzialanie" is left as it was, the map is
				// still saved below and no exception is raised.
				sError = "Dzia\u0142anie \"" + dzialanie + "\" nie zosta\u0142o przewidziane w metodzie!";
				log.error(sError);			
			}
			
			String sDzialanie = (String) activityContextMap.get("dzialanie");
			// Read after the branches so it holds the statuses just rebuilt by them.
			String kolumnaAkceptacji = (String) activityContextMap.get("t2_status_linii");;
			if(sDzialanie.compareTo("KONIEC AKCEPTACJI") == 0){
				// sprawdzenie czy jest zaakceptowana jakakolwiek linia, jesli nie, czy_cokolwiek_zaakceptowano pozostaje puste
				if(kolumnaAkceptacji.indexOf("Zaakceptowana") >= 0){
					activityContextMap.put("czy_cokolwiek_zaakceptowano", "Tak");
					log.debug("S\u0105 linie zaakceptowane, wi\u0119c wysy\u0142amy do SAP.");
				}
				else {
					activityContextMap.put("czy_cokolwiek_zaakceptowano", "");
					log.debug("Brak zaakceptowanych linii, nie wysy\u0142amy do SAP.");
				}
			}
			
			//zapis zmienionej wartosci do procesu i zadania			
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			// The activity and the process receive the same map, so both hold the updated columns
			// and "dzialanie".
			processService.setProcessContext(sProcessId, activityContextMap);
			log.debug("Nowe dzia\u0142anie: " + (String) activityContextMap.get("dzialanie"));
		} 
		catch (Exception e) {
			// Any failure above ends here; a dated comment is attached to the activity and
			// P0039Tools.pobierzIZapiszMape is called before the exception is rethrown to the
			// workflow engine.
			sError = "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.\n" + e.getMessage();
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			// ponownie wyrzucamy wyjatek
			throw e;
		}
		
		log.debug("*************** agri.faktury.CheckMpkChanges finished ********");
		return;
	}
		
	
	//zmiana statusow akceptacji na kazdej linii po akceptacji lub odrzuceniu
	private static Boolean zmianaStatusowLiniiPoAkceptacji(Map<String, Object> mapa) {
		// Maps each action cell: "Potwierdzam" gives "Zaakceptowana", "Odrzucam" gives
		// "Odrzucona", and anything else gives an empty status, yet only an exactly empty cell
		// makes the result false. Example: "Potwierdzam;;Odrzucam" becomes
		// "Zaakceptowana;;Odrzucona" and returns false.
		Boolean czyWszystkieZaakceptowane = false;
		
		// Limit -1 keeps trailing empties, so "Potwierdzam;" is two lines and the second counts as
		// pending; a missing t2_akcja throws.
		String[] akceptacje = ((String)mapa.get("t2_akcja")).split(";", -1);
		String statusy = "";
		Boolean czyIstniejaPuste = false;
		
		for(int i=0; i<akceptacje.length; i++){
			// przerobienie akcji na status linii
			String temp = "";
			if(akceptacje[i].compareTo("Potwierdzam") == 0) {
				temp = "Zaakceptowana";
			}
			else if(akceptacje[i].compareTo("Odrzucam") == 0) {
				temp = "Odrzucona";
			}
			else if(akceptacje[i].compareTo("") == 0){
				czyIstniejaPuste = true;
			}
			// jesli nie jest to pierwsza linia to dodajemy wczesniej srednik
			if(i > 0)
				statusy = statusy.concat(";");
			statusy = statusy.concat(temp);
		}
		log.debug("statusy: " + statusy);
		mapa.put("t2_status_linii", statusy);
		czyWszystkieZaakceptowane = !czyIstniejaPuste;
		return czyWszystkieZaakceptowane;
	}
	
	//zmiana statusow akceptacji na kazdej linii po edytowaniu i pelnym przejsciu zadan
	private static Boolean zmianaStatusowLiniiPoEdycji(Map<String, Object> mapAfterEdit, Map<String, Object> mapBeforeEdit) 
			throws Exception {
		
		// A missing "waluta" in either map throws here. When the currency differs, every decided
		// line is reopened, otherwise lines are compared one by one.
		String beWaluta = (String)mapBeforeEdit.get("waluta");	
		String aeWaluta = (String)mapAfterEdit.get("waluta");
		if(beWaluta.compareTo(aeWaluta) != 0){
			// nowa waluta
			String[] akceptacje = ((String)mapAfterEdit.get("t2_akcja")).split(";", -1);
			// The status column needs at least as many cells as the action column, or indexing
			// below goes out of range.
			String[] statusy = ((String)mapAfterEdit.get("t2_status_linii")).split(";", -1);
			
			String noweAkceptacje = "";
			
			// po zmianie waluty linie zaakceptowane i odrzucone ustawiamy jako do akceptacji (pusta akcja), pozostale bez zmian
			for(int i=0; i<akceptacje.length; i++){
				if(i > 0)
					noweAkceptacje = noweAkceptacje.concat(";");
				// Case is ignored here. Example: statuses "Zaakceptowana;;Odrzucona" with actions
				// "Potwierdzam;;Odrzucam" give new actions ";;", which the final recompute turns
				// into statuses ";;" and a false result.
				if(statusy[i].compareToIgnoreCase("Zaakceptowana") == 0 || statusy[i].compareToIgnoreCase("Odrzucona") == 0)
					noweAkceptacje = noweAkceptacje.concat("");
				else
					noweAkceptacje = noweAkceptacje.concat(akceptacje[i]);
			}
			mapAfterEdit.put("t2_akcja", noweAkceptacje);
		}
		else { // waluta sie nie zmienila, wiec sprawdzamy pozycjami co zmienione, a co nowe
			// oryginaly
			String[] beIndeksy = ((String)mapBeforeEdit.get("t2_indeks")).split(";", -1);
			String[] beNumery = ((String)mapBeforeEdit.get("t2_numer")).split(";", -1);
			String[] beJednostki = ((String)mapBeforeEdit.get("t2_jednostka")).split(";", -1);
			String[] beTypDekretacje = ((String)mapBeforeEdit.get("t2_typ_dekretacji")).split(";", -1);
			String[] beDekretacje = ((String)mapBeforeEdit.get("t2_dekretacja")).split(";", -1);
			String[] beGrupaDekretacji = ((String)mapBeforeEdit.get("t2_grupa_dekretacji")).split(";", -1);
			String[] bePodGrupaDekretacji = ((String)mapBeforeEdit.get("t2_pod_grupa_dekretacji")).split(";", -1);
			String[] beIlosciZafakturowane = ((String)mapBeforeEdit.get("t2_ilosc_zafakturowana")).split(";", -1);
			String[] beWartosci = ((String)mapBeforeEdit.get("t2_wartosc")).split(";", -1);
			String[] beWlasciciele = ((String)mapBeforeEdit.get("t2_akceptujacy_login")).split(";", -1);
			String[] beAkcje = ((String)mapBeforeEdit.get("t2_akcja")).split(";", -1);
			String[] beStatusy = ((String)mapBeforeEdit.get("t2_status_linii")).split(";", -1);
			
			//edytowane
			String[] aeNumery = ((String)mapAfterEdit.get("t2_numer")).split(";", -1);
			String[] aeIndeksy = ((String)mapAfterEdit.get("t2_indeks")).split(";", -1);
			String[] aeJednostki = ((String)mapAfterEdit.get("t2_jednostka")).split(";", -1);
			String[] aeTypDekretacje = ((String)mapAfterEdit.get("t2_typ_dekretacji")).split(";", -1);
			String[] aeDekretacje = ((String)mapAfterEdit.get("t2_dekretacja")).split(";", -1);
			String[] aeGrupaDekretacji = ((String)mapAfterEdit.get("t2_grupa_dekretacji")).split(";", -1);
			String[] aePodGrupaDekretacji = ((String)mapAfterEdit.get("t2_pod_grupa_dekretacji")).split(";", -1);
			String[] aeIlosciZafakturowane = ((String)mapAfterEdit.get("t2_ilosc_zafakturowana")).split(";", -1);
			String[] aeWartosci = ((String)mapAfterEdit.get("t2_wartosc")).split(";", -1);
			
			// One accumulator per written column, each receiving exactly one cell per after-edit
			// line.
			String noweNumery = "";
			String noweIndeksy = "";
			String noweJednostki = "";
			String noweTypDekretacje = "";
			String noweDekretacje = "";
			String noweGrupaDekretacji = "";
			String nowePodGrupaDekretacji = "";
			String noweIlosciZafakturowane = "";
			String noweWartosci = "";
			String noweWlasciciele = "";
			String noweWlascicieleDane = "";
			String noweAkcje = "";
			String noweStatusy = "";			
						
			for(int i=0;i<aeNumery.length;i++){
				// Adding the separator to all thirteen accumulators in the same pass keeps the
				// columns aligned by index.
				if(i > 0){ 
					//dla kazdego setu danych, pierwsza dana nadpisuje, a kazda nastepna dodaje sie po sredniku
					noweNumery = noweNumery.concat(";");
					noweIndeksy = noweIndeksy.concat(";");
					noweJednostki = noweJednostki.concat(";");
					noweTypDekretacje = noweTypDekretacje.concat(";");
					noweDekretacje = noweDekretacje.concat(";");
					noweGrupaDekretacji = noweGrupaDekretacji.concat(";");
					nowePodGrupaDekretacji = nowePodGrupaDekretacji.concat(";");
					noweIlosciZafakturowane = noweIlosciZafakturowane.concat(";");
					noweWartosci = noweWartosci.concat(";");
					noweWlasciciele = noweWlasciciele.concat(";");
					noweWlascicieleDane = noweWlascicieleDane.concat(";");
					noweAkcje = noweAkcje.concat(";");
					noweStatusy = noweStatusy.concat(";");
				}
				
				// Logging only: this block shows which fields matched and has no effect on the
				// merged result.
				if(i < beNumery.length){
					if(aeNumery[i].compareTo(beNumery[i]) == 0){
						log.debug("beNumery: " + beNumery[i] + ", aeNumery: " + aeNumery[i]);
					}
					if(aeIndeksy[i].compareTo(beIndeksy[i]) == 0){
						log.debug(" beIndeksy: " + beIndeksy[i] + ", aeIndeksy: " + aeIndeksy[i]);
					}
					if(aeJednostki[i].compareTo(beJednostki[i]) == 0){
						log.debug("beJednostki: " + beJednostki[i] + ", aeJednostki: " + aeJednostki[i]);
					}
					if(aeTypDekretacje[i].compareTo(beTypDekretacje[i]) == 0){
						log.debug("beTypDekretacje: " + beTypDekretacje[i] + ", aeTypDekretacje: " + aeTypDekretacje[i]);
					}
					if(aeIlosciZafakturowane[i].compareTo(beIlosciZafakturowane[i]) == 0){
						log.debug("beIlosciZafakturowane: " + beIlosciZafakturowane[i] + ", aeIlosciZafakturowane: " + aeIlosciZafakturowane[i]);
					}
					if(aeWartosci[i].compareTo(beWartosci[i]) == 0){
						log.debug("beWartosci: " + beWartosci[i] + ", aeWartosci: " + aeWartosci[i]);
					}
					if(beStatusy[i].compareTo("Odrzucona") == 0 || beStatusy[i].compareTo("Zaakceptowana") == 0){
						log.debug("beStatusy: " + beStatusy[i]);
					}
				}
				
				// A line is kept from before only if its position existed, numer, indeks,
				// jednostka, typ_dekretacji, ilosc_zafakturowana and wartosc match exactly, and it
				// was already decided. The dekretacja and both grupa columns are not compared, and
				// for a kept line their before-edit values are written.
				if(i < beNumery.length && aeNumery[i].compareTo(beNumery[i]) == 0 &&
						aeIndeksy[i].compareTo(beIndeksy[i]) == 0 &&
						aeJednostki[i].compareTo(beJednostki[i]) == 0 &&
						aeTypDekretacje[i].compareTo(beTypDekretacje[i]) == 0 &&
						aeIlosciZafakturowane[i].compareTo(beIlosciZafakturowane[i]) == 0 &&
						aeWartosci[i].compareTo(beWartosci[i]) == 0 &&
						(beStatusy[i].compareTo("Odrzucona") == 0 || beStatusy[i].compareTo("Zaakceptowana") ==0)){
					// te dane sa zgodne z poprzednim zadaniem, pozostaja
					log.debug("zapisywane dane z poprzedniej akceptacji");
					noweNumery = noweNumery.concat(beNumery[i]);
					noweIndeksy = noweIndeksy.concat(beIndeksy[i]);
					noweJednostki = noweJednostki.concat(beJednostki[i]);
					noweTypDekretacje = noweTypDekretacje.concat(beTypDekretacje[i]);
					noweDekretacje = noweDekretacje.concat(beDekretacje[i]);
					noweGrupaDekretacji = noweGrupaDekretacji.concat(beGrupaDekretacji[i]);
					nowePodGrupaDekretacji = nowePodGrupaDekretacji.concat(bePodGrupaDekretacji[i]);
					noweIlosciZafakturowane = noweIlosciZafakturowane.concat(beIlosciZafakturowane[i]);
					noweWartosci = noweWartosci.concat(beWartosci[i]);
					noweWlasciciele = noweWlasciciele.concat(beWlasciciele[i]);
					// The display column is rebuilt from the kept login rather than copied.
					noweWlascicieleDane = noweWlascicieleDane.concat(Tools.GetRealUserName(beWlasciciele[i]));
					noweAkcje = noweAkcje.concat(beAkcje[i]);
					noweStatusy = noweStatusy.concat(beStatusy[i]);	
				}
				else{ // nowe lub edytowane dane albo brak poprzedniej akceptacji
					log.debug("zapisywane dane z obecnego zadania");
					noweNumery = noweNumery.concat(aeNumery[i]);
					noweIndeksy = noweIndeksy.concat(aeIndeksy[i]);
					noweJednostki = noweJednostki.concat(aeJednostki[i]);
					noweTypDekretacje = noweTypDekretacje.concat(aeTypDekretacje[i]);
					noweDekretacje = noweDekretacje.concat(aeDekretacje[i]);
					noweGrupaDekretacji = noweGrupaDekretacji.concat(aeGrupaDekretacji[i]);
					nowePodGrupaDekretacji = nowePodGrupaDekretacji.concat(aePodGrupaDekretacji[i]);
					noweIlosciZafakturowane = noweIlosciZafakturowane.concat(aeIlosciZafakturowane[i]);
					noweWartosci = noweWartosci.concat(aeWartosci[i]);	
					
					// tutaj pobieram wlasciciela na nowo
					String osobaOdpowiedzialna = (String)mapBeforeEdit.get("osoba_odpowiedzialna_login");
					ArrayList<String> osobyDoPorownania = new ArrayList<String>();
					osobyDoPorownania.add(osobaOdpowiedzialna);
					
					String nr_pracownika_sap = (String) mapAfterEdit.get("nr_pracownika_sap");
					boolean czy_rolnik = AgriTools.sprawdziCzyRolnik(mapAfterEdit);
					// The owner is chosen again from the edited grupa and numer, so a changed line
					// may get a different acceptor.
					String owner = AgriTools.wybierzAkceptujacegoOdTypuDekretacji(aeGrupaDekretacji[i], aeNumery[i], osobaOdpowiedzialna, osobaOdpowiedzialna, czy_rolnik, nr_pracownika_sap);
					noweWlasciciele = noweWlasciciele.concat(owner);
					noweWlascicieleDane = noweWlascicieleDane.concat(Tools.GetRealUserName(owner));
					// Empty action and status reopen the line, so the final recompute counts it as
					// pending and its owner is assigned again.
					noweAkcje = noweAkcje.concat("");
					noweStatusy = noweStatusy.concat("");	
				}				
			}
			
			// zapis nowych kolumn tabeli, na koncu przeliczenie statusow linii
			mapAfterEdit.put("t2_numer", noweNumery);
			mapAfterEdit.put("t2_indeks", noweIndeksy);
			mapAfterEdit.put("t2_jednostka", noweJednostki);
			mapAfterEdit.put("t2_typ_dekretacji", noweTypDekretacje);
			mapAfterEdit.put("t2_dekretacja", noweDekretacje);
			mapAfterEdit.put("t2_grupa_dekretacji", noweGrupaDekretacji);
			mapAfterEdit.put("t2_pod_grupa_dekretacji", nowePodGrupaDekretacji);
			mapAfterEdit.put("t2_ilosc_zafakturowana", noweIlosciZafakturowane);
			mapAfterEdit.put("t2_wartosc", noweWartosci);
			mapAfterEdit.put("t2_akceptujacy_login", noweWlasciciele);
			mapAfterEdit.put("t2_akceptujacy", noweWlascicieleDane);
			mapAfterEdit.put("t2_akcja", noweAkcje);
			mapAfterEdit.put("t2_status_linii", noweStatusy);
		}

		// Both branches finish by rebuilding t2_status_linii from t2_akcja, which overwrites any
		// status written above.
		return zmianaStatusowLiniiPoAkceptacji(mapAfterEdit);
	}
	
	/**
	 * Looks for activities named "Akceptacja faktury gotówkowej" in process definition "agri_fakt"
	 * for this process and returns the context of the most recently finished one, or null if none
	 * is selected.
	 */
	private static Map<String, Object> pobierzMapePrzedEdycja(String processId, String activityId) 
			throws Exception {
		Map<String, Object> answer = null;
		String processDefId = "agri_fakt";
		String activityNameBeforeEdit = "Akceptacja faktury got\u00f3wkowej";
		List<Map<String, String>> listaZadan = P0039Tools.FindActivitiesForProcessId(processDefId, processId, activityNameBeforeEdit);
		String activityIdBeforeEdit = WybierzNajnowszeZadanie(listaZadan);
		if(activityIdBeforeEdit != null) {
			ActivityService activityService =
					ServiceFactory.getActivityService();
			answer = activityService.getActivityContext(processId, activityIdBeforeEdit);
		}
		return answer;
	}
	
	//pobieranie osob (uzytkownikow) do akceptacji jako lista loginow rozdzielona srednikami
	private static String pobierzOsobyDoAkceptacji(Map<String, Object> processContextMap){
		// Collects owners of lines whose action is empty, in first-seen order and without repeats;
		// if the action and owner columns differ in length, every owner qualifies. Example: owners
		// "a;b;a;c" with actions "Potwierdzam;;;" give "b;a;c".
		log.debug("t2_akcja: " + (String)processContextMap.get("t2_akcja"));
		log.debug("t2_akceptujacy_login: " + (String)processContextMap.get("t2_akceptujacy_login"));
		
		ArrayList<String> assignments = new ArrayList<String>();
		String answer = "";
		String[] akceptacje = ((String)processContextMap.get("t2_akcja")).split(";", -1);
		String[] wlasciciele = ((String)processContextMap.get("t2_akceptujacy_login")).split(";", -1);
		
		for(int i=0; i<wlasciciele.length; i++){
			// The action column may be shorter than the owner column, so this log can index out of
			// range; the error is logged and the loop continues.
			try {
				log.debug(wlasciciele[i] + ", akcja: " + akceptacje[i]);
			} catch (Exception e) {
				log.error(e);
			}
			// wlasciciel linii bez akcji (lub gdy akcje nie pasuja do wlascicieli) dodawany jest raz do akceptujacych
			if((akceptacje == null || akceptacje.length <= 0 || akceptacje.length != wlasciciele.length || akceptacje[i].compareTo("") == 0) &&
					!assignments.contains(wlasciciele[i])) {
				log.debug("dodawanie wlascicela: " + wlasciciele[i]);
				assignments.add(wlasciciele[i]);
			}			
		}
		
		// Joins with ";" and no trailing separator; an empty list gives an empty string.
		for (int j=0; j<assignments.size(); j++) {
			if(j > 0)
				answer = answer.concat(";");
			answer = answer.concat(assignments.get(j));
		}
		log.debug("osobyDoAkceptacji: " + answer);
		return answer;
	}
	

	/**
	 * Skips entries lacking taskFinish or activityId and keeps the one with the latest parsed
	 * time; only a strictly later time replaces the current choice, so the first of equal times
	 * wins, and an empty list gives null.
	 */
	private static String WybierzNajnowszeZadanie(List<Map<String,String>> listaZadan){
		// wybieram najnowsze zadanie wedlug daty taskFinish
		String activityId = null;
		Date poprzedniaData = null;
		for(int i=0; i<listaZadan.size(); i++) {
			Map<String,String> zadanie = listaZadan.get(i);
			if(zadanie.containsKey("taskFinish") && zadanie.containsKey("activityId")) {
				try {
					// The first pattern is tried, and on failure the Date.toString style pattern
					// below; an entry parsing with neither is logged and skipped.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");							
					Date nowaData = sdf.parse(zadanie.get("taskFinish"));
					if(poprzedniaData == null || nowaData.after(poprzedniaData)) {
						activityId = zadanie.get("activityId");
						poprzedniaData = nowaData;
					}
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
					log.debug("trying: EEE MMM dd HH:mm:ss z yyyy");
					SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
					try {
						Date nowaData = sdf2.parse(zadanie.get("taskFinish"));
						if(poprzedniaData == null || nowaData.after(poprzedniaData)) {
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
	 * First-pass fill: chooses an owner for each t2_numer line, writes logins, display names and
	 * an all-empty status column, and leaves t2_akcja untouched. Example: three lines give
	 * statuses ";;".
	 */
	private static void uzupelnienieTabeliMpk(Map<String, Object> mapa) 
			throws Exception {
			
			String[] numery = ((String)mapa.get("t2_numer")).split(";", -1);
			// The grupa column needs at least as many cells as t2_numer, or the lookup below goes
			// out of range.
			String [] grupa_dekretacji = ((String)mapa.get("t2_grupa_dekretacji")).split(";", -1);
			
			String formaPlatnosci = (String) mapa.get("forma_platnosci");
			String osobaOdpowiedzialna = (String) mapa.get("osoba_odpowiedzialna_login");
			String dokonujacyZakupu = (String) mapa.get("dokonujacy_zakupu_gotowkowego_login");
			String nr_pracownika_sap = (String) mapa.get("nr_pracownika_sap");
			boolean czy_rolnik = AgriTools.sprawdziCzyRolnik(mapa);
			
			// jesli wlasciciel mpk jest dokonujacym zakupu gotowkowego, akceptuje jego przelozony
			
			String wlasciciele = "";
			String wlascicieleDane = "";
			String statusy = "";
			for(int i=0; i<numery.length; i++){
				if(i > 0){
					wlasciciele = wlasciciele.concat(";");
					wlascicieleDane = wlascicieleDane.concat(";");
					statusy = statusy.concat(";");
				}				
				//wybieranie wlasciciela
				String owner = AgriTools.wybierzAkceptujacegoOdTypuDekretacji(grupa_dekretacji[i], numery[i], osobaOdpowiedzialna, osobaOdpowiedzialna, czy_rolnik, nr_pracownika_sap);
				// Runs only for payment form "G"; a missing forma_platnosci throws here.
				if(formaPlatnosci.equals("G")) { // gotówka
					String tempOwner = owner;
					log.debug("wlasciciel: " + tempOwner);
					log.debug("dokonujacy zakupu: " + dokonujacyZakupu);
					// Compared without case, so the purchaser login must be present for cash
					// payments.
					if(dokonujacyZakupu.equalsIgnoreCase(tempOwner)) {
						// jesli to wlasciciel danego numeru mpk i dokonujacy zakupu gotowkowo to jedna osoba
						// wiec idziemy do jego przelozonego
						log.debug("dokonujacy zakupu gotowkowego i wlasciciel mpk to te same osoby - szukam przelozonego");
						// With no superior returned the owner stays as chosen; otherwise only the
						// first superior in the list is used.
						List<String> superiors = P0039Tools.getUserSuperior(tempOwner);
						if( superiors == null || superiors.isEmpty() ) {
							// przelozony nie istnieje
						}
						else {
							String superior = superiors.get(0);
							log.debug("przelozony: " + superior);
							owner = superior;
						}
					}
					owner.concat(";");
				}
				
				wlasciciele = wlasciciele.concat(owner);
				wlascicieleDane = wlascicieleDane.concat(Tools.GetRealUserName(owner));
				statusy = statusy.concat("");
				
			}
			log.debug("wlasciciele: " + wlasciciele);
			log.debug("wlascicieleDane: " + wlascicieleDane);
			log.debug("statusy: " + statusy);
			mapa.put("t2_akceptujacy_login", wlasciciele);
			mapa.put("t2_akceptujacy", wlascicieleDane);
			mapa.put("t2_status_linii", statusy);		
	}
}
