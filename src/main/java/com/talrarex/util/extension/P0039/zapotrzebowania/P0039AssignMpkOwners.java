/*
 * Runs as an automatic workflow step that sets who must approve each cost line of a requisition,
 * and what the process does next, based on the process variable etap. At the creation stage it
 * looks up the owner of every MPK number in t1_nr_mpk. It then fills parallel ';'-separated
 * variables with owner logins, owner names and line statuses. At the acceptance or modification
 * stages it turns each line's decision in t1_akceptacja into a status, then either ends acceptance
 * or reassigns the owners of undecided lines. The changed context is written back once at the end.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039AssignMpkOwners
{
    public static Logger log = Logger.getLogger(P0039AssignMpkOwners.class);

	public static void execute(AppParameter trans, AppParameter processId,AppParameter activityId)throws Exception {
		log.trace("*************** zapotrzebowania.P0039AssignMpkOwners ********");
		SharkTransaction t = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		
		String sError = null;
		try {
			ProcessService processService = ServiceFactory.getProcessService();
			ServiceFactory.getActivityService();
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			
			String etap 				= (String)processContextMap.get("etap");	
			ArrayList assignments = new ArrayList();
			String ass = "";
			String[] numeryMpk;
			if(etap.compareTo("TWORZENIE")==0)
			{
				log.debug("TWORZENIE");
				// The -1 limit keeps trailing empty entries, so "A;;B;" yields four entries and
				// the empty ones trigger the exception below instead of being dropped.
				numeryMpk = ((String)processContextMap.get("t1_nr_mpk")).split(";", -1);
				String akceptujacyLoginy = "";
				String akceptujacyDane  = "";
				String statusy = "";
				
				for(int i=0;i<numeryMpk.length;i++)
				{
					if(numeryMpk[i].compareTo("")==0)
					{
						throw new Exception("W przynajmniej jednym wierszu tabeli kosztów nie znaleziono numeru MPK.");
					}
					String tworzacy = (String)processContextMap.get("tworzacy_zapotrzebowanie_login");
					String zapotrzebowanieDla = (String)processContextMap.get("zapotrzebowanie_dla_login");
					ArrayList osobyDoPorownania = new ArrayList<String>();
					osobyDoPorownania.add(tworzacy);
					osobyDoPorownania.add(zapotrzebowanieDla);
					// The creator and requester logins are passed, together with "ax_zapot", to
					// the owner lookup for each MPK number.
					String wlasciciel = P0039Tools.pobierzWlascicielaMpk(numeryMpk[i],osobyDoPorownania,"ax_zapot");
					String wlascicielDane = Tools.GetRealUserName(wlasciciel);
	
					if(i>0)
					{
						akceptujacyLoginy = akceptujacyLoginy.concat(";");
						akceptujacyDane	  = akceptujacyDane.concat(";");
						statusy = statusy.concat(";");
					}
					// assignments keeps each owner once, in first-seen order: owners X, Y, X give
					// t1_akceptujacy_login "X;Y;X" but assignment "X;Y".
					if (!assignments.contains(wlasciciel)) {
						assignments.add(wlasciciel);
					}
					akceptujacyLoginy = akceptujacyLoginy.concat(wlasciciel);
					akceptujacyDane	  = akceptujacyDane.concat(wlascicielDane);
					statusy = statusy.concat("Do akceptacji");
				}

				log.debug("t1_akceptujacy_loginy = "+akceptujacyDane);
				processContextMap.put("t1_akceptujacy_login", akceptujacyLoginy);
				processContextMap.put("t1_akceptujacy", akceptujacyDane);
				processContextMap.put("t1_status_linii", statusy);
				processContextMap.put("dzialanie","KOLEJNA AKCEPTACJA");
				for(int j=0;j<assignments.size();j++)
				{
					if(j>0)
					{
						ass = ass.concat(";");
					}
					ass = ass.concat((String)assignments.get(j));
				}
				log.debug("Przypisanie: "+ass);
				processContextMap.put("assignment",ass);
			} 
			else if(etap.compareTo("AKCEPTACJA")== 0 || etap.compareTo("MODYFIKACJA")== 0)
			{
				log.debug("AKCEPTACJA lub MODYFIKACJA");

				// The three lists are read by the same index, so t1_akceptujacy_login and
				// t1_status_linii must have at least as many entries as t1_akceptacja; otherwise
				// indexing throws and the error path below runs.
				String[] akceptacje = ((String)processContextMap.get("t1_akceptacja")).split(";", -1);
				String[] wlasciciele = ((String)processContextMap.get("t1_akceptujacy_login")).split(";", -1);
				String[] statusyStare = ((String)processContextMap.get("t1_status_linii")).split(";", -1);
				String statusy = "";
				Boolean czyIstniejaPuste = false;
				Boolean czyIstniejaZaakceptowane = false;
				for(int i=0;i<akceptacje.length ;i++)
				{
					log.debug("akceptacje["+i+"] = "+akceptacje[i].toString());
					String temp ="";
					if(akceptacje[i].compareTo("Akceptuję")==0)
					{
						// The end states "Przyjęta" and "Oczekiwanie na przyjęcie" survive a
						// repeated acceptance; any other earlier status becomes "Zaakceptowana".
						if(statusyStare[i].compareTo("Przyjęta")!=0&&statusyStare[i].compareTo("Oczekiwanie na przyjęcie")!=0)
						{
							//jesli nie przyjete (czyli nie koncowe) to ustawiam na "zaakceptowane" 
							temp="Zaakceptowana";
						}
						else
						{
							//a jesli przyjete, to pozostawiam dotychczasowy status
							temp = statusyStare[i];
						}
						czyIstniejaZaakceptowane = true;
					}
					else if(akceptacje[i].compareTo("Odrzucam")== 0)
					{
						temp = "Odrzucona";
					}
					else if(akceptacje[i].compareTo("Do usunięcia")==0)
					{
						temp="Usuni\u0119ta";
						czyIstniejaZaakceptowane = true;
					}
					else if(akceptacje[i].compareTo("Do zamknięcia")== 0) 
					{
						temp = "Zamknięta";
						czyIstniejaZaakceptowane = true;
					}
					else if(akceptacje[i].compareTo("Do akceptacji")== 0)
					{
						temp = "Do akceptacji";
					}
					else if(akceptacje[i].compareTo("")== 0)
					{
						//nie dostało decyzji. pozostawiamy do akceptacji
						temp="Do akceptacji";
						czyIstniejaPuste = true;
						if (!assignments.contains(wlasciciele[i])) {
							assignments.add(wlasciciele[i]);
						}
					}
					// A decision matching none of the values above leaves temp empty, so that line
					// gets an empty status.
					if(i>0)
					{
						statusy = statusy.concat(";");
					}	
					statusy = statusy.concat(temp);			
					processContextMap.put("t1_status_linii", statusy);
				}
				log.debug("czyIstniejaPuste = "+czyIstniejaPuste.toString());
				log.debug("czyIstniejaZaakceptowane = "+czyIstniejaZaakceptowane.toString());
				// Example: decisions "Akceptuję;Odrzucam" give statuses "Zaakceptowana;Odrzucona"
				// and export TAK, while "Odrzucam;Odrzucam" gives NIE. "Akceptuję;" leaves the
				// second line undecided, so acceptance continues with only that line's owner
				// assigned.
				if( czyIstniejaPuste == false)
				{
					if( czyIstniejaZaakceptowane == true )
					{
						processContextMap.put("czyEksportowacDoSap","TAK");
					}
					else
					{
						processContextMap.put("czyEksportowacDoSap","NIE");
					}
					log.debug("KONIEC AKCEPTACJI");
					processContextMap.put("dzialanie","KONIEC AKCEPTACJI");
				}
				else
				{
					processContextMap.put("dzialanie","KOLEJNA AKCEPTACJA");
					for(int j=0;j<assignments.size();j++)
					{
						if(j>0)
						{
							ass = ass.concat(";");
						}
						ass = ass.concat((String)assignments.get(j));
					}
					log.debug("Przypisanie: "+ass);
					processContextMap.put("assignment",ass);
				}
			}
			
			
			
			// Reached for every etap value; for a stage other than the three handled ones, the
			// context is written back unchanged.
			processService.setProcessContext(sProcessId,processContextMap);
		} catch (Exception e) {	
			// On failure the error text is added as a comment on the activity and the map is saved
			// before the exception is rethrown to the caller.
			sError ="Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId ,sError);
			P0039Tools.pobierzIZapiszMape(sProcessId,sActivityId);
			
			throw e;
		}

		log.trace("*************** zapotrzebowania.P0039AssignMpkOwners finished ********");
	}
	
}
