/*
 * Reconciles an edited requisition's line items with the state saved before the edit, then writes
 * the result back to the workflow process and activity contexts. Line items are stored as parallel
 * semicolon-separated strings, one column per field, so the i-th entry of every column describes
 * the same line. The pre-edit state is read from an earlier activity of the same process, chosen
 * by the "etap" value; if no match is found, the current activity is reread instead. A currency
 * change sends every decided line back for acceptance; otherwise each line either keeps its old
 * values and decision or takes the edited values with a newly chosen acceptor. On any exception a
 * comment is recorded for the activity and the exception is rethrown.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.agri.AgriTools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CheckMpkChanges {
	
	private static Logger log = Logger.getLogger(CheckMpkChanges.class);
	/**
	 * Status given to every line that must be accepted again, in both the currency branch and the
	 * per-line branch.
	 */
	private static final String DO_AKCEPTACJI = "Do akceptacji";
	
	/**
	 * The context map is changed in place and the same map is saved to both the process and the
	 * activity, so keys not touched here are written back with their current values.
	 */
	public static void execute(AppParameter trans, AppParameter processId, 
               AppParameter activityId) throws Exception {
		
		log.debug("*************** agri.zapotrzebowania.CheckMpkChanges ********");
		
		// These casts assume the_value holds a String; any other type throws ClassCastException,
		// which the catch block logs and rethrows.
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;
		
		try {
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);

			// Both logins are used only as inputs when choosing a new acceptor for a changed line.
			String tworzacy = (String) activityContextMap.get("tworzacy_zapotrzebowanie_login");
			String zapotrzebowanieDla = (String) activityContextMap.get("zapotrzebowanie_dla_login");
			
			// znajdowanie zadania przed akceptacją zmian
			String processDefId = "agri_zapot";
			String activityNameBeforeEdit = null;
			
			String etap = (String) activityContextMap.get("etap");
			// Maps etap to the name of the activity whose context holds the pre-edit state;
			// MODYFIKACJA and MODBLADSAP both select the same activity. A null etap throws
			// NullPointerException here, and any other value leaves the name null and passes it on
			// unchanged.
			if(etap.compareTo("MODYFIKACJA") == 0)
				activityNameBeforeEdit = "Akceptacja zgłoszenia zapotrzebowania";
			else if(etap.compareTo("MODZWROTSAP") == 0)
				activityNameBeforeEdit = "Oczekiwanie na potwierdzenie numeru zamówienia";
			else if(etap.compareTo("MODBLADSAP") == 0)
				activityNameBeforeEdit = "Akceptacja zgłoszenia zapotrzebowania";

			// Only the first returned entry is used, and its "activityId" value becomes the source
			// of the pre-edit state.
			List<Map<String, String>> listaZadan = P0039Tools.FindActivitiesForProcessId(processDefId, sProcessId, activityNameBeforeEdit);
			
			// With no match the pre-edit map is reread from the current activity, so the edited
			// values are compared against this activity's stored context.
			String activityIdBeforeEdit = sActivityId;
		    if (listaZadan != null && !listaZadan.isEmpty()) {
		    	
		    	Map<String, String> zadanie = listaZadan.get(0);
		    	if ( ( zadanie != null ) && ( !zadanie.equals("") ) ) {
		    		activityIdBeforeEdit = zadanie.get("activityId");
		    	}
		    }
		    
		    log.debug("activityIdBeforeEdit = " + activityIdBeforeEdit);
		        
			Map<String, Object> activityMapBeforeEdit = activityService.getActivityContext(sProcessId, activityIdBeforeEdit);
			// This is the same reference, not a copy, so the puts into activityContextMap below
			// also change what activityMapAfterEdit returns.
			Map<String, Object> activityMapAfterEdit = activityContextMap;
			
			Boolean czyDokonanoZmian = false;		// wskazuje, czy dokonano zmian w zapotrzebowaniu
			
			String beWaluta = (String) activityMapBeforeEdit.get("waluta");
			String aeWaluta = (String) activityMapAfterEdit.get("waluta");
			
			// The comparison is exact and case-sensitive, and a null pre-edit currency throws
			// NullPointerException. Any difference takes this branch and skips the per-field
			// comparison entirely.
			if( beWaluta.compareTo(aeWaluta) != 0 ) {		// wybrano nową walutę
				
				// A limit of -1 keeps trailing empty entries, so "x;;" yields "x", "", "" instead
				// of just "x". This keeps empty acceptances aligned by position with the status
				// column.
				String[] akceptacje = ((String) activityContextMap.get("t1_akceptacja")).split(";", -1);
				String[] statusy = ((String) activityContextMap.get("t1_status_linii")).split(";", -1);
				String noweAkceptacje = "";
				String noweStatusy = "";
				
				// The loop length comes from the acceptance column, so the status column must have
				// at least as many entries or indexing throws.
				for (int i = 0; i < akceptacje.length; i++) {
					if (i > 0) {
						noweAkceptacje = noweAkceptacje.concat(";");
						noweStatusy = noweStatusy.concat(";");
					}
					
					// The match ignores case. A line already Zaakceptowana or Odrzucona has its
					// acceptance cleared and its status set to DO_AKCEPTACJI, while other lines
					// keep both values. For example, acceptances "tak;" with statuses
					// "Zaakceptowana;Do akceptacji" become ";" and "Do akceptacji;Do akceptacji".
					if( statusy[i].compareToIgnoreCase("Zaakceptowana") != 0 && statusy[i].compareToIgnoreCase("Odrzucona") != 0 ) {
						noweAkceptacje = noweAkceptacje.concat(akceptacje[i]);
						noweStatusy = noweStatusy.concat(statusy[i]);
					}
					else {
						noweAkceptacje = noweAkceptacje.concat("");
						noweStatusy = noweStatusy.concat(DO_AKCEPTACJI);
					}

				}
				
				// Only these two columns change in the currency branch; item fields and acceptors
				// keep their edited values.
				activityContextMap.put("t1_akceptacja", noweAkceptacje);
				activityContextMap.put("t1_status_linii", noweStatusy);
				czyDokonanoZmian = true;
			}
			else {
			
				// Fifteen columns are read from each map. Each must be present as a String, or the
				// resulting NullPointerException or ClassCastException reaches the catch block.
				String[] beOpisy = ((String) activityMapBeforeEdit.get("t1_opis_pozycji")).split(";", -1);
				String[] beIndeksy = ((String) activityMapBeforeEdit.get("t1_indeks")).split(";", -1);
				String[] beJednostki = ((String) activityMapBeforeEdit.get("t1_jednostka")).split(";", -1);
				String[] beIlosci = ((String) activityMapBeforeEdit.get("t1_ilosc")).split(";", -1);
				String[] beCeny = ((String) activityMapBeforeEdit.get("t1_szacunkowa_cena_jednostkowa")).split(";", -1);
				String[] beWartosci = ((String) activityMapBeforeEdit.get("t1_szacunkowa_wartosc")).split(";", -1);
				String[] beWlasciciele = ((String) activityMapBeforeEdit.get("t1_akceptujacy_login")).split(";", -1);
				String[] beWlascicieleDane = ((String) activityMapBeforeEdit.get("t1_akceptujacy")).split(";", -1);
				String[] beAkceptacje = ((String) activityMapBeforeEdit.get("t1_akceptacja")).split(";", -1);
				String[] beStatusy = ((String) activityMapBeforeEdit.get("t1_status_linii")).split(";", -1);
				String[] beNumery = ((String) activityMapBeforeEdit.get("t1_numer")).split(";", -1);
				String[] beTypDekretacji = ((String) activityMapBeforeEdit.get("t1_typ_dekretacji")).split(";", -1);
				String[] beGrupaDekretacji = ((String) activityMapBeforeEdit.get("t1_grupa_dekretacji")).split(";", -1);
				String[] beDataDostawy = ((String) activityMapBeforeEdit.get("t1_data_dostawy")).split(";", -1);
				String[] beDekretacja = ((String) activityMapBeforeEdit.get("t1_dekretacja")).split(";", -1);
				
				String[] aeOpisy = ((String) activityMapAfterEdit.get("t1_opis_pozycji")).split(";", -1);
				String[] aeIndeksy = ((String) activityMapAfterEdit.get("t1_indeks")).split(";", -1);
				String[] aeJednostki = ((String) activityMapAfterEdit.get("t1_jednostka")).split(";", -1);
				String[] aeIlosci = ((String) activityMapAfterEdit.get("t1_ilosc")).split(";", -1);
				String[] aeCeny = ((String) activityMapAfterEdit.get("t1_szacunkowa_cena_jednostkowa")).split(";", -1);
				String[] aeWartosci = ((String) activityMapAfterEdit.get("t1_szacunkowa_wartosc")).split(";", -1);
				String[] aeWlasciciele = ((String) activityMapAfterEdit.get("t1_akceptujacy_login")).split(";", -1);
				String[] aeWlascicieleDane = ((String) activityMapAfterEdit.get("t1_akceptujacy")).split(";", -1);
				String[] aeAkceptacje = ((String) activityMapAfterEdit.get("t1_akceptacja")).split(";", -1);
				String[] aeStatusy = ((String) activityMapAfterEdit.get("t1_status_linii")).split(";", -1);
				String[] aeNumery = ((String) activityMapAfterEdit.get("t1_numer")).split(";", -1);
				String[] aeTypDekretacji = ((String) activityMapAfterEdit.get("t1_typ_dekretacji")).split(";", -1);
				String[] aeGrupaDekretacji = ((String) activityMapAfterEdit.get("t1_grupa_dekretacji")).split(";", -1);
				String[] aeDataDostawy = ((String) activityMapAfterEdit.get("t1_data_dostawy")).split(";", -1);
				String[] aeDekretacja = ((String) activityMapAfterEdit.get("t1_dekretacja")).split(";", -1);
				
				String noweOpisy = "";
				String noweIndeksy = "";
				String noweIlosci = "";
				String noweJednostki = "";
				String noweCeny = "";
				String noweWartosci = "";
				String noweWlasciciele = "";
				String noweWlascicieleDane = "";
				String noweAkceptacje = "";
				String noweStatusy = "";
				String noweNumery = "";
				String noweTypyDekretacji = "";
				String noweGrupyDekretacji = "";
				String noweDatyDostawy = "";
				String noweDekretacja = "";
				
				// budowanie nowych wartości pozycji na podstawie stanu przed i po edycji
				for(int i=0; i<beStatusy.length; i++) {
					
					// Logs the edited status and acceptance before deciding how this line is
					// rebuilt.
					log.debug("i: " + i + ", " + "aeStatusy[i]: " + aeStatusy[i] + ", aeAkceptacje[i]: " + aeAkceptacje[i]);
					
					// A separator goes before every entry but the first, so n entries give n-1
					// semicolons and the output splits back into n entries.
					if(i>0) {
						noweOpisy = noweOpisy.concat(";");
						noweIndeksy = noweIndeksy.concat(";");
						noweIlosci = noweIlosci.concat(";");
						noweJednostki = noweJednostki.concat(";");
						noweCeny = noweCeny.concat(";");
						noweWartosci = noweWartosci.concat(";");
						noweWlasciciele = noweWlasciciele.concat(";");
						noweWlascicieleDane = noweWlascicieleDane.concat(";");
						noweAkceptacje = noweAkceptacje.concat(";");
						noweStatusy = noweStatusy.concat(";");
						noweNumery = noweNumery.concat(";");
						noweTypyDekretacji = noweTypyDekretacji.concat(";");
						noweGrupyDekretacji = noweGrupyDekretacji.concat(";");
						noweDatyDostawy = noweDatyDostawy.concat(";");
						noweDekretacja = noweDekretacja.concat(";");
					}
					
					// Lines awaiting receipt or already received, and lines marked for deletion or
					// closing, skip the comparison and are handled by the last branch.
					if( aeStatusy[i].compareTo("Oczekiwanie na przyjęcie") != 0 && aeStatusy[i].compareTo("Przyjęta") != 0
						&& aeAkceptacje[i].compareTo("Do usunięcia") != 0 && aeAkceptacje[i].compareTo("Do zamknięcia") != 0 
					) {
						// A line keeps its old state only when these eleven fields match exactly
						// and it was already decided as Odrzucona or Zaakceptowana, compared
						// case-sensitively. Type, group, delivery date and dekretacja are not
						// compared, so edits limited to those four columns are replaced by the
						// pre-edit values. An unchanged line that was not yet decided goes to the
						// else branch and is reassigned.
						if(	aeOpisy[i].compareTo(beOpisy[i]) == 0 && aeIndeksy[i].compareTo(beIndeksy[i]) == 0 && aeIlosci[i].compareTo(beIlosci[i]) == 0 &&
							aeNumery[i].compareTo(beNumery[i]) == 0 && aeCeny[i].compareTo(beCeny[i]) == 0 && aeWartosci[i].compareTo(beWartosci[i]) == 0 &&
							aeWlasciciele[i].compareTo(beWlasciciele[i]) == 0 && aeWlascicieleDane[i].compareTo(beWlascicieleDane[i]) == 0 && 
							aeAkceptacje[i].compareTo(beAkceptacje[i]) == 0 && aeStatusy[i].compareTo(beStatusy[i]) == 0 && aeJednostki[i].compareTo(beJednostki[i]) == 0 &&
							( beStatusy[i].compareTo("Odrzucona") == 0 || beStatusy[i].compareTo("Zaakceptowana") == 0 ) 
						)
						{
							// Every column is restored from the pre-edit state, including the
							// earlier decision.
							noweOpisy = noweOpisy.concat(beOpisy[i]);
							noweIndeksy = noweIndeksy.concat(beIndeksy[i]);
							noweIlosci = noweIlosci.concat(beIlosci[i]);
							noweJednostki = noweJednostki.concat(beJednostki[i]);
							noweCeny = noweCeny.concat(beCeny[i]);
							noweWartosci = noweWartosci.concat(beWartosci[i]);
							noweWlasciciele = noweWlasciciele.concat(beWlasciciele[i]);
							noweWlascicieleDane = noweWlascicieleDane.concat(beWlascicieleDane[i]);
							noweAkceptacje = noweAkceptacje.concat(beAkceptacje[i]);
							noweStatusy = noweStatusy.concat(beStatusy[i]);
							noweNumery = noweNumery.concat(beNumery[i]);
							noweTypyDekretacji = noweTypyDekretacji.concat(beTypDekretacji[i]);
							noweGrupyDekretacji = noweGrupyDekretacji.concat(beGrupaDekretacji[i]);
							noweDatyDostawy = noweDatyDostawy.concat(beDataDostawy[i]);
							noweDekretacja = noweDekretacja.concat(beDekretacja[i]);
							
							log.debug("numer: " + beNumery[i] + ", typ_dekretacji: " + beTypDekretacji[i] + ", noweWlasciciele = " + beWlasciciele[i] 
									+ ", akceptacje: " + beAkceptacje[i] + ", status: " + beStatusy[i] 
							);
	
						}
						else {
							
							// The edited item values are kept for a changed or undecided line.
							noweOpisy = noweOpisy.concat(aeOpisy[i]);
							noweIndeksy = noweIndeksy.concat(aeIndeksy[i]);
							noweIlosci = noweIlosci.concat(aeIlosci[i]);
							noweJednostki = noweJednostki.concat(aeJednostki[i]);
							noweCeny = noweCeny.concat(aeCeny[i]);
							noweWartosci = noweWartosci.concat(aeWartosci[i]);
							
							// The acceptor is recomputed from the edited grouping and line number
							// plus both logins. The display name is derived from that same login,
							// so the two acceptor columns stay in step.
							String owner = AgriTools.wybierzAkceptujacegoOdTypuDekretacji(aeGrupaDekretacji[i], aeNumery[i], tworzacy, zapotrzebowanieDla, false, null);
							noweWlasciciele = noweWlasciciele.concat(owner);
							noweWlascicieleDane = noweWlascicieleDane.concat(Tools.GetRealUserName(owner));
							// The previous decision is cleared so the line awaits acceptance
							// again.
							noweAkceptacje = noweAkceptacje.concat("");
							noweStatusy = noweStatusy.concat(DO_AKCEPTACJI);
							
							czyDokonanoZmian = true;
							noweNumery = noweNumery.concat(aeNumery[i]);
							noweTypyDekretacji = noweTypyDekretacji.concat(aeTypDekretacji[i]);
							noweGrupyDekretacji = noweGrupyDekretacji.concat(aeGrupaDekretacji[i]);
							noweDatyDostawy = noweDatyDostawy.concat(aeDataDostawy[i]);
							noweDekretacja = noweDekretacja.concat(aeDekretacja[i]);
							
							log.debug("numer: " + aeNumery[i] + ", typ_dekretacji: " + aeTypDekretacji[i] + ", noweWlasciciele = " + owner 
									+ ", akceptacje: " + "" + ", status: " + DO_AKCEPTACJI 
							);	
							
						}
					}
					else {
						// Item data and acceptor revert to their pre-edit values while acceptance
						// and status come from the edited state. A deletion, closing or receipt
						// marking therefore survives, but any other edits to that line are undone.
						noweOpisy = noweOpisy.concat(beOpisy[i]);
						noweIndeksy = noweIndeksy.concat(beIndeksy[i]);
						noweIlosci = noweIlosci.concat(beIlosci[i]);
						noweJednostki = noweJednostki.concat(beJednostki[i]);
						noweCeny = noweCeny.concat(beCeny[i]);
						noweWartosci = noweWartosci.concat(beWartosci[i]);
						noweWlasciciele = noweWlasciciele.concat(beWlasciciele[i]);
						noweWlascicieleDane = noweWlascicieleDane.concat(beWlascicieleDane[i]);
						noweAkceptacje = noweAkceptacje.concat(aeAkceptacje[i]);
						noweStatusy = noweStatusy.concat(aeStatusy[i]);
						noweNumery = noweNumery.concat(beNumery[i]);
						noweTypyDekretacji = noweTypyDekretacji.concat(beTypDekretacji[i]);
						noweGrupyDekretacji = noweGrupyDekretacji.concat(beGrupaDekretacji[i]);
						noweDatyDostawy = noweDatyDostawy.concat(beDataDostawy[i]);
						noweDekretacja = noweDekretacja.concat(beDekretacja[i]);
						
						log.debug("numer: " + beNumery[i] + ", typ_dekretacji: " + beTypDekretacji[i] + ", noweWlasciciele = " + beWlasciciele[i] 
								+ ", akceptacje: " + aeAkceptacje[i] + ", status: " + aeStatusy[i] 
						);
					}
				}
				
				// All fifteen rebuilt columns replace the edited ones in the same map that is
				// saved below.
				activityContextMap.put("t1_opis_pozycji", noweOpisy);
				activityContextMap.put("t1_indeks", noweIndeksy);
				activityContextMap.put("t1_jednostka", noweJednostki);
				activityContextMap.put("t1_ilosc", noweIlosci);
				activityContextMap.put("t1_szacunkowa_cena_jednostkowa", noweCeny);
				activityContextMap.put("t1_szacunkowa_wartosc", noweWartosci);
				activityContextMap.put("t1_akceptujacy_login", noweWlasciciele);
				activityContextMap.put("t1_akceptujacy", noweWlascicieleDane);
				activityContextMap.put("t1_akceptacja", noweAkceptacje);
				activityContextMap.put("t1_status_linii", noweStatusy);
				activityContextMap.put("t1_numer", noweNumery);
				activityContextMap.put("t1_typ_dekretacji", noweTypyDekretacji);
				activityContextMap.put("t1_grupa_dekretacji", noweGrupyDekretacji);
				activityContextMap.put("t1_data_dostawy", noweDatyDostawy);
				activityContextMap.put("t1_dekretacja", noweDekretacja);
				
			}
			
			// etap is reset to MODYFIKACJA whichever value selected the source activity, so a
			// later run looks up the acceptance activity.
			activityContextMap.put("etap", "MODYFIKACJA");
			
			// The same map is stored as the process context and then as the current activity's
			// context.
			processService.setProcessContext(sProcessId, activityContextMap);
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			
		} catch (Exception e) {
			// The message embeds the exception's toString(), giving the user-visible comment the
			// exception type and message.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
			
			// The error comment is recorded and pobierzIZapiszMape is called before rethrowing, so
			// the failure is both noted on the activity and reported to the caller.
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			
			throw e;
		}
		
		log.debug("*************** agri.zapotrzebowania.CheckMpkChanges finished ********");
		
	}
}
