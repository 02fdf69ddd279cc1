/*
 * Runs an automatic workflow step that tracks acceptance of the cost-table rows of a request,
 * depending on the "etap" value. For "TWORZENIE" it picks an acceptor for each row and builds
 * semicolon-separated lists of acceptor logins, names and line statuses, all aligned by row index.
 * For "AKCEPTACJA" or "MODYFIKACJA" it turns each row's decision into a line status. In each of
 * these stages it then either ends acceptance with an export flag, or sets "dzialanie" to "KOLEJNA
 * AKCEPTACJA" and lists the logins still to act in "assignment". The map is saved to both the
 * activity and the process context, and any failure is recorded as a comment and rethrown.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.agri.AgriTools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AssignMpkOwners {
	
	private static Logger log = Logger.getLogger(AssignMpkOwners.class);
	
	/**
	 * Wykonywanie przydzielonego kroku automatycznego
	 * @param transaction - parametr Shark
	 * @param processId - parametr Shark
	 * @param activityId - parametr Shark
	 * @throws Exception - w przypadku bledu wykonania zadania, wyjatek jest rzucany dalej
	 */
	@SuppressWarnings("unchecked")
	public static void execute(AppParameter transaction,
                               AppParameter processId,
                               AppParameter activityId) throws Exception {
		
		log.debug("*************** agri.zapotrzebowania.AssignMpkOwners ********");
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		String sError = null;
		
		try{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();

			Map<String,Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			// A null "etap" throws at the comparison below and is recorded by the catch. Values
			// other than the three handled ones leave the map unchanged apart from being saved.
			String etap = (String)activityContextMap.get("etap");
			log.debug("Etap:"+etap);
			// Holds each login at most once, in order of first appearance. It is joined with
			// semicolons into "assignment".
			ArrayList<String> assignments = new ArrayList<>();
			String ass="";
			if(etap.compareTo("TWORZENIE") == 0){
                log.debug("TWORZENIE");
				List<Map<String,String>> tabela_kosztow = DynamicTableFunctions.convertFromMapToListOfMaps(activityContextMap, Z.idsTabelaKosztowZapotrzebowania);
				
				String akceptujacyLoginy = "";
				String akceptujacyDane = "";
				String statusy = "";
				String akceptujacy_login = "";
				
				String tworzacy = (String)activityContextMap.get("tworzacy_zapotrzebowanie_login");
				String zapotrzebowanieDla = (String)activityContextMap.get("zapotrzebowanie_dla_login");
				
				log.debug("tworzacy: "+tworzacy+", zapotrzebowanieDla: "+zapotrzebowanieDla);
				
				for(int i=0; i<tabela_kosztow.size(); i++){
					Map<String,String> row = tabela_kosztow.get(i);
					
					String grupa_dekretacji = row.get("t1_grupa_dekretacji");
					if(grupa_dekretacji==null || grupa_dekretacji.equals("")){
						// Any row without a decree group or number stops the whole step, so
						// partial lists are never saved.
						throw new Exception("W przynajmniej jednym wierszu tabeli kosztow brakuje grupy dekretacji");
					}
					
					//do wybrania akceptujacego bedzie potrzebne dodatkowo pole Numer z wiersza tabeli
					String numer = row.get("t1_numer");
					if(numer==null || numer.equals("")){
						throw new Exception("W przynajmniej jednym wierszu tabeli kosztow nie znaleziono numeru");
					}
					
					log.debug("grupa_dekretacji: "+grupa_dekretacji+", numer: "+numer);
					
					// A separator is added before every row except the first, so row i is the i-th
					// entry in each list. For example, acceptors a and b give "a;b" and "Do
					// akceptacji;Do akceptacji".
					if(i>0){
                        akceptujacyLoginy = akceptujacyLoginy.concat(";");
                        akceptujacyDane = akceptujacyDane.concat(";");
                        statusy = statusy.concat(";");
                    }
					
					akceptujacy_login = AgriTools.wybierzAkceptujacegoOdTypuDekretacji(grupa_dekretacji,numer,tworzacy,zapotrzebowanieDla,false,null);
					
					if(akceptujacy_login==null || akceptujacy_login.equals("")){
						throw new Exception("Dla wiersza "+(i+1)+", nie znaleziono akceptującego");
					}

                    akceptujacyLoginy = akceptujacyLoginy.concat(akceptujacy_login);
					
					String imie_nazwisko_akceptujacego = Tools.GetRealUserName(akceptujacy_login);
                    akceptujacyDane = akceptujacyDane.concat(imie_nazwisko_akceptujacego);
					
                    String szDoAkceptacji = "Do akceptacji";
                    statusy = statusy.concat(szDoAkceptacji);
									
					log.debug("wlasciciel: "+akceptujacy_login+
							", imieNazwisko: "+imie_nazwisko_akceptujacego+
							", status: "+szDoAkceptacji);
					
					if(!assignments.contains(akceptujacy_login)){
                        assignments.add(akceptujacy_login);
                    }
                }
				
				log.debug("t1_akceptujacy_loginy: "+akceptujacyDane);
				log.debug("t1_status_linii: "+statusy);
				activityContextMap.put("t1_akceptujacy_login", akceptujacyLoginy);
				activityContextMap.put("t1_akceptujacy", akceptujacyDane);
				activityContextMap.put("t1_status_linii", statusy);
				
					// This is the default next action. The emergency branch below replaces it.
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");
					
					String zakup_awaryjny = (String)activityContextMap.get("zapotrzebowanie_awaryjne");
					log.debug("zakup_awaryjny: "+zakup_awaryjny);
					// For an emergency request every row is marked accepted right away and export
					// is set to "TAK". This branch never sets "assignment".
					if(zakup_awaryjny!=null && zakup_awaryjny.equalsIgnoreCase("tak")){
						log.debug("ZAKUP AWARYJNY");
						String akceptacje = "";
						statusy = "";
						for(int i=0; i<tabela_kosztow.size(); i++){
							if(i>0){
                                akceptacje = akceptacje.concat(";");
                                statusy = statusy.concat(";");
                            }
							akceptacje = akceptacje.concat("Akceptuję");
							statusy = statusy.concat("Zaakceptowana");
						}
						
						log.debug("statusy: "+statusy);
						activityContextMap.put("t1_akceptacja", akceptacje);
						activityContextMap.put("t1_status_linii", statusy);
						activityContextMap.put("czyEksportowacDoSap", "TAK");
						
						log.debug("KONIEC AKCEPTACJI");
						activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
					}else {
						for(int j=0; j<assignments.size(); j++){
							if(j>0){
                                ass = ass.concat(";");
                            }
							ass = ass.concat(assignments.get(j));
						}
						log.debug("Przypisanie: "+ass);   					
						activityContextMap.put("assignment", ass);
					}
			} else if(etap.compareTo("AKCEPTACJA") ==0 || etap.compareTo("MODYFIKACJA") == 0) {
				log.debug("AKCEPTACJA lub MODYFIKACJA");
				
				// The -1 limit keeps trailing empty entries, so "Akceptuję;;" gives three elements
				// and an empty last decision still lines up with its row. The owner and old-status
				// lists are indexed by the same i, so they need at least as many entries as the
				// decision list.
				String[] akceptacje = ((String)activityContextMap.get("t1_akceptacja")).split(";",-1);
				String[] wlasciciele = ((String)activityContextMap.get("t1_akceptujacy_login")).split(";",-1);
				String sStatusyStare = (String)activityContextMap.get("t1_status_linii");
				String[] statusyStare = sStatusyStare.split(";",-1);

				String statusy = "";
				Boolean czyIstniejaPuste = false;
				Boolean czyIstniejaZaakceptowane = false;
				
				for(int i=0; i<akceptacje.length; i++){
					log.debug("akceptacje["+i+"] = "+akceptacje[i].toString());
					String temp = "";

					if(akceptacje[i].compareTo("Akceptuję") == 0) {
						// Accepting keeps a row that is already "Przyjęta" or "Oczekiwanie na
						// przyjęcie", so acceptance does not undo it.
						if(statusyStare[i].compareTo("Przyjęta")==0 || statusyStare[i].compareTo("Oczekiwanie na przyjęcie")==0){
							temp = statusyStare[i];
						}else {
							temp = "Zaakceptowana";	
						}
						czyIstniejaZaakceptowane = true;
					} else if(akceptacje[i].compareTo("Odrzucam") == 0) {
						temp = "Odrzucona";
					} else if(akceptacje[i].compareTo("Do usunięcia") == 0) {
						temp = "Usunięta";
						czyIstniejaZaakceptowane = true;
					} else if(akceptacje[i].compareTo("Do zamknięcia") == 0) {
						temp = "Zamknięta";
						czyIstniejaZaakceptowane = true;
					} else if(akceptacje[i].compareTo("Do akceptacji") == 0) {
						// An explicit "Do akceptacji" decision keeps the row pending but sets
						// neither flag, so it alone does not start another round. An unknown
						// decision adds an empty status.
						temp = "Do akceptacji";
					} else if(akceptacje[i].compareTo("")==0){
						temp = "Do akceptacji";
						czyIstniejaPuste = true;
						// Only owners of rows with an empty decision are assigned for the next
						// round.
						if(!assignments.contains(wlasciciele[i])){
                            assignments.add(wlasciciele[i]);
                        }
					}				
					
					if(i>0){
                        statusy = statusy.concat(";");
                    }
					statusy = statusy.concat(temp);
					
					// This is rewritten on each pass, so after the loop it holds the full list.
					activityContextMap.put("t1_status_linii",statusy);
				}	

				log.debug("czyIstniejaPuste = "+czyIstniejaPuste.toString());
				log.debug("czyIstniejaZaakceptowane = "+czyIstniejaZaakceptowane.toString());
				
				// With no empty decisions acceptance ends. Export is "TAK" if any row was
				// accepted, marked for removal or marked for closing, and "NIE" otherwise, for
				// example when every row was rejected.
				if(!czyIstniejaPuste){
					if(czyIstniejaZaakceptowane){
                        activityContextMap.put("czyEksportowacDoSap", "TAK");
                    }
					else{
						activityContextMap.put("czyEksportowacDoSap", "NIE");
					}
					
					log.debug("KONIEC AKCEPTACJI");
					activityContextMap.put("dzialanie", "KONIEC AKCEPTACJI");
				}else{
					activityContextMap.put("dzialanie", "KOLEJNA AKCEPTACJA");
					for(int j=0; j<assignments.size(); j++){
						if(j>0){
                            ass = ass.concat(";");
                        }
						ass = ass.concat(assignments.get(j));
					}
					log.debug("Przypisanie: "+ass);
					activityContextMap.put("assignment", ass);
				}
			}
			
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);			
			
		}catch(Exception e){
			// Only the exception message goes into the comment here, while the full exception goes
			// to the log.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e.getMessage();
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw e;
		}
		log.debug("*************** zapotrzebowania.AssignMpkOwners finished ********");	
  	}
}
