/*
 * Runs as an automatic workflow step that closes requisition ("zapotrzebowanie") lines once a
 * receipt has been fully confirmed, which is marked by the process variable dzialanie being
 * "KONIEC". In that case, execute collects the distinct SAP requisition numbers from the receipt
 * table and finds each matching requisition process by SAP number. For each one it rebuilds the
 * line status string and pushes it into that process and into its open non-receipt activities.
 * Waiting activities are completed when no line is still awaiting receipt or accepted. Any
 * exception is caught and saved as an "admin" comment on the current activity.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.persistence.comments.CommentDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class P0039CloseZapotrzebowania 
{
	public static Logger log = Logger.getLogger(P0039CloseZapotrzebowania.class);
	
	/**
	 * The_value of each AppParameter holds the Shark transaction, the current process id and the
	 * current activity id. Every later Shark call runs on that same transaction t. Nothing is
	 * returned, and failures are reported only through the log and a comment.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
	{
		log.trace("*************** zapotrzebowania.P0039CloseZapotrzebowania ********");
		
		SharkTransaction t		= (SharkTransaction)trans.the_value;
		String sProcessId 		= (String)processId.the_value;
		String sActivityId		= (String)activityId.the_value;
		
		String sError = null;
		
		try
		{
    		// The credentials come from Shark properties with double quotes stripped. A missing
    		// property gives a NullPointerException that lands in the catch block below.
    		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
    		String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]","");
    		
    		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            // An admin session has to be opened on t before SharkFunctions can look up activities
            // and processes through ea.
            ea.connect(t, username, password, "KlientTestowy", null);
            
            WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
            
            WfProcess wfProcess = currentActivity.container(t);
            
            // Pobierz mape zmiennych procesu
            Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
            String dzialanie = (String) processContextMap.get("dzialanie");
            // If dzialanie is absent, concat(null) throws a NullPointerException, so the step ends
            // in the catch block and leaves a comment.
            log.debug("Obecne działanie: ".concat(dzialanie));
            
            // W zależności od działania zamykamy procesy zapotrzebowań.
            if("KONIEC".equals(dzialanie)) // Ostatnie przyjęcie zostało już w pełni zatwierdzone.
            {
            	// Dodaj numery zapotrzebowań SAP ich statusy.
                String[] statusy = ((String) processContextMap.get("t2_status_linii")).split(";",-1);
                // Split with limit -1 keeps trailing empty entries, so index i in both arrays
                // refers to the same receipt row. The numbers array must be at least as long as
                // the statuses array.
                String[] numeryZapSap = ((String) processContextMap.get("t2_numer_zapotrzebowania_sap")).split(";",-1);
                // This is an ordered list without duplicates. For example, statuses "Przyjęto
                // całkowicie;Częściowo;Oczekiwanie na przyjęcie" with numbers "A;A;B" give [A, B].
                ArrayList<String> nrZapSap = new ArrayList<String>();
                for(int i=0;i<statusy.length; i++)
                {
                	if((statusy[i].compareTo("Przyjęto całkowicie")==0) || (statusy[i].compareTo("Oczekiwanie na przyjęcie")==0))
                	{
                		if(!nrZapSap.contains(numeryZapSap[i]))
                		{
                			nrZapSap.add(numeryZapSap[i]);
                		}
                	}
                }
                
                // Oznaczenie zapotrzebowań jako: zamknięte.
                log.debug("Ilość zapotrzebowań do zamknięcia: "+nrZapSap.size());
                for(String zapotrzebowanieSap:nrZapSap)
                {
                    // Znajdź proces zapotrzebowania o odpowiednim numerze SAP
            		String zapProcId = znajdzProcesPoZapotrzebowaniuSap(zapotrzebowanieSap);
                    
                    // The lookup returns "" when no process matches or the search failed, so both
                    // cases go to the error log.
                    if (zapProcId != null && zapProcId.compareTo("")!= 0)
            	    {
                	WfProcess zapProces = SharkFunctions.GetWfProcess(t, ea, zapProcId);
                    
                    Map<String, Object> zapMapa = zapProces.process_context(t);
                    
                    // The status line is computed once per requisition and reused for the process
                    // context and for every activity updated below.
                    String noweStatusy = stworzLinieUaktualnionychStatusow(zapMapa, processContextMap, zapotrzebowanieSap);
                    zapMapa.put("t1_status_linii", noweStatusy); 
                    
                    	log.debug("Znaleziono proces dla zapotrzebowania: ".concat(zapotrzebowanieSap).concat(". Id procesu: ").concat(zapProcId));
                    	// Pobierz aktywne zadania.
                    	WfActivity[] wfaArray = SharkFunctions.getWfActivities(t, zapProcId , new String[]{"open.running","open.not_running.not_started"});
                    	log.debug("Ilość aktywnych zadań w procesie: "+wfaArray.length);
                    	
                    	for(int i=0;i<wfaArray.length; i++)
                    	{
                    		// Pobierz mapę zmiennych aktywności:
                    		Map<String, Object> activityMap = SharkFunctions.GetActivityContext(t, wfaArray[i]);
                    		String zapActId = (String) activityMap.get("ActivityId");
                    		log.debug("ActivityId: ".concat(zapActId));
                    		
                    		// Jeśli jest to zadanie przyjęcia/przyjęć w procesie, to zostawiamy i nie robimy nic
                    		if(zapActId.contains("ax_przyj"))
                    		{
                        		// Receipt activities keep their context unchanged; only the other
                        		// activities get the new statuses.
                        		continue;
                    		}
                    		// Jeśli jest to inna aktywność, to uaktualniamy statusy i ewentualnie zamykamy zadanie.
                    		activityMap.put("t1_status_linii", noweStatusy);
                    		log.debug("Nowe statusy linii zapotrzebowań: ".concat(noweStatusy));
                    		// An activity is completed only if its id contains "oczekiwanie" and
                    		// no line status is "Oczekiwanie na przyjęcie" or "Zaakceptowana". For
                    		// example, "Przyjęta;Przyjęta" completes it, while
                    		// "Przyjęta;Zaakceptowana" only updates its context.
                    		if((zapActId.indexOf("oczekiwanie") >= 0) && (noweStatusy.indexOf("Oczekiwanie na przyjęcie") < 0) && (noweStatusy.indexOf("Zaakceptowana") < 0))
                    		{// Oznaczenie, aby z podprocesu można było wyjść, 'przeklikać' ewentualne podprocesy.
                        		activityMap.put("dzialanie", "KONIEC"); 
                        		
                        		// The process map gets KONIEC as well, so it is stored by
                        		// set_process_context and saved to the database after the loop.
                        		zapMapa.put("dzialanie", "KONIEC");
                    			// Akceptacja przypisania
                        		if(wfaArray[i].state(t).compareTo("open.not_running.not_started")==0)
                        		{
                            		// A not-started activity needs an accepted assignment before
                            		// it can be completed. The first assignment from the iterator
                            		// is the one accepted.
                            		WfAssignmentIterator wfai = wfaArray[i].get_iterator_assignment(t);
                            		WfAssignment wfass = wfai.get_next_object();
                            		wfass.set_accepted_status(t, true);
                        		}
                    			// The context is set before complete, so the activity finishes
                    			// with dzialanie KONIEC and the new statuses.
                    			wfaArray[i].set_process_context(t, activityMap);
                    			// Kliknięcie zakończ
                    			wfaArray[i].complete(t);
                    			log.debug("Zamknięto zadanie oczekiwania na przyjęcie.");
                    		}
                    		else
                    		{
                    			wfaArray[i].set_process_context(t, activityMap);
                    		}
                    	}
                    // The process context is written after the activity loop, so it includes the
                    // KONIEC mark set for any completed waiting activity.
                    zapProces.set_process_context(t, zapMapa);
                    
                    DBManagement dbm = new DBManagement();
            		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(zapProcId);
            		// This persists the requisition's variables to the database, using the package
            		// resolved from the requisition process id.
            		dbm.SaveVariableValuesToDB(t, pack, zapProces, zapMapa);
            	    }
                    else
                    {
                    	log.error("Nie udało się znaleźć procesu dla zapotrzebowania SAP o numerze: ".concat(zapotrzebowanieSap));
                    }
                }
            }
            else
            {
            	log.debug("Przyjęcie nie jest całkowite, nie zamykamy procesów zapotrzebowań.");
            }
            
            // The current process context is written back on both branches of dzialanie, but only
            // if nothing threw earlier.
            wfProcess.set_process_context(t, processContextMap);

		}
		catch(Exception e)
		{
			// The message includes the exception's toString and becomes the comment text in the
			// finally block.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
		}
		finally
		{
			if(sError != null)
			{
				// zapisujemy w komentarzu opis błędu
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				// The comment is attached to the current process and activity as "admin", with the
				// current time in milliseconds.
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				CommentDAO.addComment(ctComment);
			}
		}
		
		log.trace("*************** zapotrzebowania.P0039CloseZapotrzebowania finished ********");
		return;
	}

	/**
	 * Builds the new semicolon-separated status line for one requisition. It reads the
	 * requisition's parallel lists t1_status_linii and t1_numer_pozycji, then walks the receipt
	 * table rows built from the t2_ columns. For each row of this requisition with status
	 * "Przyjęto całkowicie" or type "Zamknięcie linii", every position with the same position
	 * number is set to "Przyjęta". Example: statuses "Zaakceptowana;Zaakceptowana", positions
	 * "10;20", and a matching row for position 20 give "Zaakceptowana;Przyjęta".
	 */
	private static String stworzLinieUaktualnionychStatusow(
			Map<String, Object> zapMapa, Map<String, Object> processContextMap, String zapotrzebowanie) 
	{
		String answer = "";
		// 1. Zbiór danych - jakie były statusy i jakie pozycje dla danego zapotrzebowania.
		String[] obecneStatusy = ((String) zapMapa.get("t1_status_linii")).split(";",-1);
		// Positions are matched to statuses by index, so this list must not be longer than the
		// status list.
		String[] numeryPozycjiZapotrzebowania = ((String) zapMapa.get("t1_numer_pozycji")).split(";",-1);
		
		String[] COL_IDS = new String[]{"t2_numer_zapotrzebowania_sap", "t2_numer_pozycji_sap", "t2_numer_linii_zamowienia_sap", "t2_status_linii", "t2_numer_pz_sap", "t2_typ_przyjecia"};
		List<Map<String, String>> listOfRows = DynamicTableFunctions.convertFromMapToListOfMaps(processContextMap,COL_IDS);
		
		// 2. W tabeli przejdź po kolejnych wierszach i:
		for(Map<String, String> row: listOfRows)
		{
			String numer = row.get("t2_numer_zapotrzebowania_sap");
			String statusLiniiPrzyjecia = row.get("t2_status_linii");
			String typPrzyjecia = row.get("t2_typ_przyjecia");
			
			String numerPozycjiZapotrzebowaniaZPrzyjecia = row.get("t2_numer_pozycji_sap");
			// 2.1. Jeśli numer zapotrzebowania jest numerem zapotrzebowania dla którego robimy listę zmodyfikowanych statusów
			// 2.2. I jeżeli w przyjęciu było robione przyjęcie całkowite / zmienione zostały statusy linii zapotrzebowań na zamknięte
			if(numer.compareTo(zapotrzebowanie) == 0 && (statusLiniiPrzyjecia.compareTo("Przyjęto całkowicie") == 0 || typPrzyjecia.compareTo("Zamknięcie linii")==0))
	    	{
				// 2.2.1. Odpowiednio uaktualnij statusy linii (jeżeli przyjęto całkowicie lub zamknięto linię zapotrzebowania)
	    		for(int i=0; i< numeryPozycjiZapotrzebowania.length; i++)
	    		{
	    			String numerPozycjiZapotrzebowania = numeryPozycjiZapotrzebowania[i];
	    			if(numerPozycjiZapotrzebowania.compareTo(numerPozycjiZapotrzebowaniaZPrzyjecia)==0)
	    			{
	    				obecneStatusy[i] = "Przyjęta";
	    			}
	    		}
	    	}
		}
		// 3. Stwórz nowy zbiór statusów linii.
		for(int i=0; i<obecneStatusy.length; i++)
		{
			if(i>0)
			{
				answer = answer.concat(";").concat(obecneStatusy[i]);
			}
			else
			{
				answer = answer.concat(obecneStatusy[i]);
			}
		}
		
		return answer;
	}

	// Wyszukuje proces zapotrzebowania po numerze zapotrzebowania SAP.
	private static String znajdzProcesPoZapotrzebowaniuSap(String zapotrzebowanieSap) 
	{
		// Requisition processes are searched under the process definition "ax_zapot", filtered by
		// the variable nr_zapotrzebowania_sap.
		String processDefId = "ax_zapot";
		String processId = "";
		
		try
		{
			ProcessData pd = new ProcessData();
			WorkflowProcess wp = null;
			
			//Get workflow process
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
			wp = pack.getWorkflowProcess(processDefId); 
			
			//Prepare hash map with procedure
			HashMap<String,String> hmAdSearchVar = new HashMap<String,String>();
			hmAdSearchVar.put("procDefId", processDefId);
			
			//Dodaje parametr wyszukiwania
			hmAdSearchVar.put("nr_zapotrzebowania_sap", zapotrzebowanieSap);
	
			ArrayList<String> activeProcVar = new ArrayList<String>();
			activeProcVar.add("numer_zapotrzebowania");
			
			ArrayList<String> activeDefVar = new ArrayList<String>();
			activeDefVar.add("procName");
			
			// The two lists name the process and definition variables the search should return
			// with each result.
			ArrayList<AdvanceSearchResult> resultOfSearch = pd.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
			
			// If several processes match, the id of the last result is returned. If none match,
			// processId stays "".
			for (AdvanceSearchResult advanceSearchResult : resultOfSearch) 
			{
				HashMap<String,String> ProcessDatas = new HashMap<String,String>();
				processId = advanceSearchResult.getProcessId();
				log.debug("ProcessId: ".concat(processId));
			}
		
		} 
		catch (Exception e) 
		{
			// After a failure, the method returns whatever processId holds, which is "" unless a
			// result had already been read.
			log.error("Błąd inicjalizacji klasy ProcessData.");
		}
		
		return processId;
	}
}
