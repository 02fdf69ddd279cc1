/*
 * Compares the process context after an edit with the context of an earlier activity, and rewrites
 * the per-line columns so that only the lines that need it go back for approval. execute reads
 * "etap" to pick the earlier activity name, takes the first match from
 * P0039Tools.FindActivitiesForProcessId, and loads that activity's context as the before-edit
 * snapshot. If "waluta" changed, every accepted or rejected line is reset. Otherwise lines are
 * merged one by one, and changed or new lines get a fresh owner from
 * P0039Tools.pobierzWlascicielaMpk. The merged columns and the stage "MODYFIKACJA" are saved; any
 * failure is logged, stored as a comment and rethrown.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.persistence.comments.CommentDAO;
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
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039CheckMpkChanges {
 	
	/**
	 * Shared static logger: trace marks entry and exit, and debug traces which merge branch each
	 * line took.
	 */
	public static Logger log = Logger.getLogger(P0039CheckMpkChanges.class);
	
	/**
	 * Each AppParameter carries its value in the_value; the casts below run before the try, so a
	 * value of the wrong type throws without writing a comment.
	 */
	public static void execute(AppParameter trans,AppParameter processId, AppParameter activityId) throws Exception {
		
		log.trace("*************** zapotrzebowania.P0039CheckMpkChanges ********");
		
		SharkTransaction t = (SharkTransaction)trans.the_value;
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		
		// Filled only in the catch block, where it becomes the comment text.
		String sError = null;

		try {

			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();

			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);

			// pobranie z kontekstu procesu potrzebnych informacji
			String tworzacy = (String)processContextMap.get("tworzacy_zapotrzebowanie_login");
			// These two logins form the candidate list passed to the owner lookup for every line
			// that goes back to approval.
			String zapotrzebowanieDla = (String)processContextMap.get("zapotrzebowanie_dla_login");
			
			String processDefId = "ax_zapot";
			String activityNameBeforeEdit = null;
			
			String etap = (String)processContextMap.get("etap");
			// A null "etap" throws here, inside the try, so it is reported by the catch; two
			// stages map to the same activity name, and an unknown stage leaves the name null when
			// it is passed on.
			if (etap.compareTo("MODYFIKACJA") == 0) {
				activityNameBeforeEdit = "Akceptacja zgłoszenia zapotrzebowania";
			} else if (etap.compareTo("MODZWROTSAP") == 0) {
				activityNameBeforeEdit = "Oczekiwanie na potwierdzenie numeru zamówienia";
			} else if (etap.compareTo("MODBLADSAP") == 0) {
				activityNameBeforeEdit = "Akceptacja zgłoszenia zapotrzebowania";
			}
			
			//pobieranie aktywności zaakceptowanej przez poprzedniego właściciela zapotrzebowania
			List<Map<String,String>> listaZadan;
			listaZadan = P0039Tools.FindActivitiesForProcessId(processDefId,sProcessId,activityNameBeforeEdit);
			// Only the first match is used; an empty result throws IndexOutOfBoundsException,
			// which the catch turns into a comment.
			Map<String, String> zadanie = listaZadan.get(0);

			String activityIdBeforeEdit = zadanie.get("activityId");
			log.debug("activityIdBeforeEdit = " + activityIdBeforeEdit);

			//pobieramy mapę z danymi zadania w celu porównania z wartościami aktualnymi
			Map<String, Object> activityMapBeforeEdit = activityService.getActivityContext(sProcessId, activityIdBeforeEdit);

			// Same map object as processContextMap, not a copy, so later puts change it too; every
			// after-edit column is split before the first put, so reads still see the edited
			// values.
			Map<String, Object> activityMapAfterEdit = processContextMap;
												
			Boolean czyDokonanoZmian = false;
			
			//Pobieramy waluty
			String beWaluta = (String)activityMapBeforeEdit.get("waluta");
			// A missing "waluta" on either side makes compareTo throw.
			String aeWaluta = (String)activityMapAfterEdit.get("waluta");
			
			//jezeli dokonano zmiany waluty wymagamy od wszystkich akceptacji od nowa	
			if (beWaluta.compareTo(aeWaluta) != 0)
			{				
				String akceptacje[];
				String statusy[];
				String noweAkceptacje = "";
				String noweStatusy = "";
				
				// split with limit -1 keeps trailing empty entries, so "a;;" gives three entries
				// and columns stay aligned by index; the status list needs at least as many
				// entries as the acceptance list.
				akceptacje = ((String)processContextMap.get("t1_akceptacja")).split(";",-1);
				statusy = ((String)processContextMap.get("t1_status_linii")).split(";",-1);
				
				for(int i = 0; i < akceptacje.length; i++)
				{
				
					if(i>0){ noweAkceptacje = noweAkceptacje.concat(";"); noweStatusy = noweStatusy.concat(";");}
				
					// Case-insensitive: "Zaakceptowana;Przyjęta" becomes "Do akceptacji;Przyjęta",
					// with the first acceptance cleared and the second kept.
					if((statusy[i].compareToIgnoreCase("Zaakceptowana") == 0) || (statusy[i].compareToIgnoreCase("Odrzucona") == 0))
					{
						noweAkceptacje = noweAkceptacje.concat("");
						noweStatusy = noweStatusy.concat("Do akceptacji");
					}
					else
					{
						noweAkceptacje = noweAkceptacje.concat(akceptacje[i]);
						noweStatusy = noweStatusy.concat(statusy[i]);
					}
				
				}			
				processContextMap.put("t1_akceptacja", noweAkceptacje);
				processContextMap.put("t1_status_linii", noweStatusy);
				// Only the two approval columns are rewritten in this branch; descriptions,
				// quantities, prices and owners stay as edited.
				czyDokonanoZmian = true;			
			}
			else
			{
			
				/** Pobranie macierzystych elementów z kontekstu */
				String beOpisy[];
				String beIndeksy[];
				String beJednostki[];
				String beIlosci[];
				String beNumery[];
				String beCeny[];
				String beWartosci[];
				String beWlasciciele[];
				String beWlascicieleDane[];
				String beAkceptacje[];
				String beStatusy[];
				
				// Before-edit columns come from the earlier activity's context; a missing key
				// there throws on the cast result's split.
				beOpisy = ((String)activityMapBeforeEdit.get("t1_opis_pozycji")).split(";",-1);
				beIndeksy = ((String)activityMapBeforeEdit.get("t1_indeks")).split(";",-1);
				beJednostki = ((String)activityMapBeforeEdit.get("t1_jednostka")).split(";",-1);
				beIlosci = ((String)activityMapBeforeEdit.get("t1_ilosc")).split(";",-1);
				beNumery = ((String)activityMapBeforeEdit.get("t1_nr_mpk")).split(";",-1);
				beCeny = ((String)activityMapBeforeEdit.get("t1_szacunkowa_cena_jednostkowa")).split(";",-1);
				beWartosci = ((String)activityMapBeforeEdit.get("t1_szacunkowa_wartosc")).split(";",-1);
				beWlasciciele = ((String)activityMapBeforeEdit.get("t1_akceptujacy_login")).split(";",-1);
				beWlascicieleDane = ((String)activityMapBeforeEdit.get("t1_akceptujacy")).split(";",-1);
				beAkceptacje = ((String)activityMapBeforeEdit.get("t1_akceptacja")).split(";",-1);
				beStatusy = ((String)activityMapBeforeEdit.get("t1_status_linii")).split(";",-1);
			
				String aeOpisy[];
				String aeIndeksy[];
				String aeJednostki[];
				String aeIlosci[];
				String aeNumery[];
				String aeCeny[];
				String aeWartosci[];
				String aeWlasciciele[];
				String aeWlascicieleDane[];
				String aeAkceptacje[];
				String aeStatusy[];
		
				aeOpisy = ((String)activityMapAfterEdit.get("t1_opis_pozycji")).split(";",-1);
				aeIndeksy = ((String)activityMapAfterEdit.get("t1_indeks")).split(";",-1);
				aeJednostki = ((String)activityMapAfterEdit.get("t1_jednostka")).split(";",-1);
				aeIlosci = ((String)activityMapAfterEdit.get("t1_ilosc")).split(";",-1);
				aeNumery = ((String)activityMapAfterEdit.get("t1_nr_mpk")).split(";",-1);
				aeCeny = ((String)activityMapAfterEdit.get("t1_szacunkowa_cena_jednostkowa")).split(";",-1);
				aeWartosci = ((String)activityMapAfterEdit.get("t1_szacunkowa_wartosc")).split(";",-1);
				aeWlasciciele = ((String)activityMapAfterEdit.get("t1_akceptujacy_login")).split(";",-1);
				aeWlascicieleDane = ((String)activityMapAfterEdit.get("t1_akceptujacy")).split(";",-1);
				aeAkceptacje = ((String)activityMapAfterEdit.get("t1_akceptacja")).split(";",-1);
				aeStatusy = ((String)activityMapAfterEdit.get("t1_status_linii")).split(";",-1);
								
						
				/** Sklejenie parametrów */	
				String noweOpisy = "";
				String noweIndeksy = "";
				String noweIlosci = "";
				String noweJednostki = "";
				String noweNumery = "";
				String noweCeny = "";
				String noweWartosci = "";
				String noweWlasciciele = "";
				String noweWlascicieleDane = "";
				String noweAkceptacje = "";
				String noweStatusy = "";
				
				
				// iterujemy po kolejności
				for (int i = 0; i < aeStatusy.length; i++) {
					
					//jezeli to nie pierwsza linia w ae i w be to dodajemy separator
					if(i>0)
					{
						log.debug("1");
						noweOpisy = noweOpisy.concat(";");
						noweIndeksy= noweIndeksy.concat(";");
						noweIlosci= noweIlosci.concat(";");
						noweJednostki= noweJednostki.concat(";");
						noweNumery= noweNumery.concat(";");
						noweCeny= noweCeny.concat(";");
						noweWartosci= noweWartosci.concat(";");
						noweWlasciciele= noweWlasciciele.concat(";");
						log.debug("noweWlasciciele = " + noweWlasciciele);
						noweWlascicieleDane= noweWlascicieleDane.concat(";");
						log.debug("noweWlascicieleDane = " + noweWlascicieleDane);
						noweAkceptacje= noweAkceptacje.concat(";");
						noweStatusy= noweStatusy.concat(";");
					}
					
					// Lines waiting for receipt or received, or marked for removal or closing,
					// take all data columns from the before-edit snapshot and keep only the edited
					// acceptance and status, so edits to them are discarded.
					if(	(i < beStatusy.length) && ((aeStatusy[i].compareTo("Oczekiwanie na przyjęcie")==0) ||
						(aeStatusy[i].compareTo("Przyjęta")==0) ||
						(aeAkceptacje[i].compareTo("Do usunięcia") == 0) ||
						(aeAkceptacje[i].compareTo("Do zamknięcia") == 0)))
					{
						log.debug("2");
						noweOpisy = noweOpisy.concat(beOpisy[i]);
						noweIndeksy= noweIndeksy.concat(beIndeksy[i]);
						noweIlosci= noweIlosci.concat(beIlosci[i]);
						noweJednostki= noweJednostki.concat(beJednostki[i]);
						noweNumery= noweNumery.concat(beNumery[i]);
						noweCeny= noweCeny.concat(beCeny[i]);
						noweWartosci= noweWartosci.concat(beWartosci[i]);
						noweWlasciciele= noweWlasciciele.concat(beWlasciciele[i]);
						noweWlascicieleDane= noweWlascicieleDane.concat(beWlascicieleDane[i]);
						log.debug("noweWlasciciele = " + noweWlasciciele);
						log.debug("noweWlascicieleDane = " + noweWlascicieleDane);
						noweAkceptacje= noweAkceptacje.concat(aeAkceptacje[i]);
						noweStatusy= noweStatusy.concat(aeStatusy[i]);
					}
					else
					{
						// A line that existed before, is identical in every column and was already
						// accepted or rejected keeps its earlier values and decision.
						if(	
							(i < beStatusy.length) &&
							(aeOpisy[i].compareTo(beOpisy[i]) == 0) &&
							(aeIndeksy[i].compareTo(beIndeksy[i]) == 0) &&
							(aeIlosci[i].compareTo(beIlosci[i]) == 0) &&
							(aeNumery[i].compareTo(beNumery[i]) == 0) &&
							(aeCeny[i].compareTo(beCeny[i]) == 0) &&
							(aeWartosci[i].compareTo(beWartosci[i]) == 0) &&
							(aeWlasciciele[i].compareTo(beWlasciciele[i]) == 0) &&
							(aeWlascicieleDane[i].compareTo(beWlascicieleDane[i]) == 0) &&
							(aeAkceptacje[i].compareTo(beAkceptacje[i]) == 0) &&
							(aeStatusy[i].compareTo(beStatusy[i]) == 0) &&
							(aeJednostki[i].compareTo(beJednostki[i]) == 0) &&
							((beStatusy[i].compareTo("Odrzucona") == 0) ||
								(beStatusy[i].compareTo("Zaakceptowana") == 0))
						)
						{
							log.debug("3");
							noweOpisy = noweOpisy.concat(beOpisy[i]);
							noweIndeksy= noweIndeksy.concat(beIndeksy[i]);
							noweIlosci= noweIlosci.concat(beIlosci[i]);
							noweNumery= noweNumery.concat(beNumery[i]);
							noweJednostki= noweJednostki.concat(beJednostki[i]);
							noweCeny= noweCeny.concat(beCeny[i]);
							noweWartosci= noweWartosci.concat(beWartosci[i]);
							noweWlasciciele= noweWlasciciele.concat(beWlasciciele[i]);
							noweWlascicieleDane= noweWlascicieleDane.concat(beWlascicieleDane[i]);
							log.debug("noweWlasciciele = " + noweWlasciciele);
							log.debug("noweWlascicieleDane = " + noweWlascicieleDane);
							noweAkceptacje= noweAkceptacje.concat(beAkceptacje[i]);
							noweStatusy= noweStatusy.concat(beStatusy[i]);
						}
						else
						{
							// Any other line, including a new one, a changed one or an unchanged
							// one still pending, takes the edited data and is sent back for
							// approval; for example an accepted line whose quantity went from 2 to
							// 3 ends with an empty acceptance and status "Do akceptacji".
							log.debug("3");
							noweOpisy = noweOpisy.concat(aeOpisy[i]);
							noweIndeksy= noweIndeksy.concat(aeIndeksy[i]);
							noweIlosci= noweIlosci.concat(aeIlosci[i]);
							noweJednostki= noweJednostki.concat(aeJednostki[i]);
							noweNumery= noweNumery.concat(aeNumery[i]);
							noweCeny= noweCeny.concat(aeCeny[i]);
							noweWartosci= noweWartosci.concat(aeWartosci[i]);
							
							ArrayList<String> osobyDoPorownania = new ArrayList<String>();
							osobyDoPorownania.add(tworzacy);
							osobyDoPorownania.add(zapotrzebowanieDla);
							
							// The owner is looked up again from the line's "t1_nr_mpk" value, so
							// changing that number can move the line to another approver.
							String owner = P0039Tools.pobierzWlascicielaMpk(aeNumery[i],osobyDoPorownania,"ax_zapot");
							noweWlasciciele= noweWlasciciele.concat(owner);
							noweWlascicieleDane= noweWlascicieleDane.concat(Tools.GetRealUserName(owner));
							log.debug("noweWlasciciele = " + noweWlasciciele);
							log.debug("noweWlascicieleDane = " + noweWlascicieleDane);
							noweAkceptacje= noweAkceptacje.concat("");
							noweStatusy= noweStatusy.concat("Do akceptacji");
							
							czyDokonanoZmian = true;
						}
						
					
					}
				
				}
			
					/** Zapisanie kontekstu procesu */
					processContextMap.put("t1_opis_pozycji", noweOpisy);
					processContextMap.put("t1_indeks", noweIndeksy);
					processContextMap.put("t1_jednostka", noweJednostki);
					processContextMap.put("t1_ilosc", noweIlosci);
					processContextMap.put("t1_nr_mpk", noweNumery);
					processContextMap.put("t1_szacunkowa_cena_jednostkowa", noweCeny);
					processContextMap.put("t1_szacunkowa_wartosc", noweWartosci);
					processContextMap.put("t1_akceptujacy_login", noweWlasciciele);
					processContextMap.put("t1_akceptujacy", noweWlascicieleDane);
					processContextMap.put("t1_akceptacja", noweAkceptacje);
					processContextMap.put("t1_status_linii", noweStatusy);
					
			}
			
			// The stage is reset in both branches before saving.
			processContextMap.put("etap", "MODYFIKACJA");
			// Reached only when nothing above threw, so a failed run leaves the stored context
			// untouched.
			processService.setProcessContext(sProcessId, processContextMap);
		
		} catch (Exception e) {
			// w wypadku nieokreslonego bledu logowanie bledu
			
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;

			// zaloguj blad
			log.error(e.getMessage(), e);
			
			// zapisanie bledu jako komentarza
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			// The error is attached to this process and activity as an "admin" comment, stamped
			// with the current time in milliseconds.
			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
			CommentDAO.addComment(ctComment);
			
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
		
		log.trace("*************** zapotrzebowania.P0039CheckMpkChanges finished ********");
	}
	
	/**
	 * Returns the "activityId" of the entry with the latest "taskFinish"; entries missing either
	 * key are skipped.
	 */
	private static String WybierzNajnowszeZadanie(List<Map<String,String>> listaZadan) {

		String activityId = null;
		
		Date poprzedniaData = null;
		for(int i = 0; i < listaZadan.size(); i++)
		{
			Map<String, String> zadanie = listaZadan.get(i);
			
			if(zadanie.containsKey("taskFinish") && zadanie.containsKey("activityId"))
			{
				try {
					log.debug("taskFinish = " + zadanie.get("taskFinish"));
					// Uses the default pattern and locale, so only dates in that form parse;
					// others are logged and the entry skipped.
					SimpleDateFormat sdf = new SimpleDateFormat();
					Date nowaData =sdf.parse(zadanie.get("taskFinish"));
					
					// Strictly later only, so on equal times the earlier entry in the list wins.
					if(poprzedniaData == null || nowaData.after(poprzedniaData))
					{
						activityId = zadanie.get("activityId");
						poprzedniaData = nowaData;
					}
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		log.debug("activityId = " + activityId);
		// Null when no entry had both keys and a parsable date.
		return activityId;
	}
}
