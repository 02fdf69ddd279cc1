/*
 * When the current process's "dzialanie" is "KONIEC", this finds the SAP requisitions that the
 * receipt table (t2_* columns) touched and updates their own "agri_zapot" processes. It collects
 * the distinct requisition numbers whose receipt line is fully received or awaiting receipt, and
 * looks up each requisition process by index. It rebuilds that process's t1_status_linii and
 * copies it into its open activities. An open activity whose id contains "oczekiwanie" is
 * completed once no line is still awaiting receipt or accepted. All calls use the Shark
 * transaction passed in, and a failure adds a comment to the current activity and is rethrown.
 */
package com.valdador.pwfl.util.extension.agri.przyjecia;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class CloseZapotrzebowania 
{
	private static Logger log = Logger.getLogger(CloseZapotrzebowania.class);
    private static final String USERNAME = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
	
	/**
	 * Each AppParameter carries its payload in the_value: the Shark transaction, then the current
	 * process id and activity id as strings.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception 
    {
		log.debug("*************** agri.zapotrzebowania.CloseZapotrzebowania ********");
		
        SharkTransaction t = (SharkTransaction) trans.the_value;
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
		String sError = null;

		try
		{
	        // Credentials come from the Shark properties with double quotes stripped; the admin
	        // interface must be connected with them before any activity or process lookup below.
	        String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
	        String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
	        
	        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
	        ea.connect(t, username, password, "KlientTestowy", null);
	        
	        // The receipt table is read from the context of the process that owns the running
	        // activity, not from the activity itself.
	        WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
	        WfProcess wfProcess = currentActivity.container(t);        
	        Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
	        
	        String dzialanie = (String) processContextMap.get("dzialanie");
	        log.debug("Obecne dzia\u0142anie: ".concat(dzialanie));
	        // Writing the constant first makes a missing "dzialanie" take the else branch instead
	        // of throwing here.
	        if( "KONIEC".equals(dzialanie) )
	        {
	            // Both t2 columns are parallel ';'-separated lists indexed by receipt row; the -1
	            // limit keeps trailing empty entries so positions stay aligned, e.g. "A;B;" splits
	            // into three entries.
	            String [] statusy =  ((String) processContextMap.get("t2_status_linii")).split(";", -1);
	            String [] numeryZapSap = ((String) processContextMap.get("t2_numer_zapotrzebowania_sap")).split(";", -1);
	            ArrayList<String> nrZapSap = new ArrayList<String>();
	            // Collects each requisition number once, e.g. statuses "Przyjęto
	            // całkowicie;Oczekiwanie na przyjęcie;Linia zamknięta" with numbers "Z1;Z1;Z2"
	            // yield just [Z1].
	            for( int i = 0; i < statusy.length; i++)
	            {
	                if( (statusy[i].compareTo("Przyj\u0119to ca\u0142kowicie") == 0 || statusy[i].compareTo("Oczekiwanie na przyj\u0119cie") == 0) && !nrZapSap.contains(numeryZapSap[i]) )
	                {
	                    nrZapSap.add(numeryZapSap[i]);
	                }
	            }
	            
	            log.debug("Ilo\u015b\u0107 zapotrzebowa\u0144 do zamkni\u0119cia: " + nrZapSap.size());
	            
	            for( String zapotrzebowanieSap : nrZapSap)
	            {
	                String zapProcId = znajdzProcesPoZapotrzebowaniuSap( zapotrzebowanieSap );
	                // The lookup returns "" when no process matches; such a requisition is only
	                // logged and the loop moves on to the next one.
	                if(zapProcId != null && zapProcId.compareTo("") != 0)
	                {
	                	log.debug("Znaleziono proces dla zapotrzebowania: ".concat(zapotrzebowanieSap).concat(". Id procesu: ").concat(zapProcId));
	                WfProcess zapProces = SharkFunctions.GetWfProcess(t, ea, zapProcId);
	                // The requisition's process context is edited in memory here and written back
	                // at the end of this branch, after its activities have been handled.
	                Map<String, Object> zapProcessMap = zapProces.process_context(t);
	                
	                String noweStatusy = stworzLinieUaktualnionychStatusow(zapProcessMap, processContextMap, zapotrzebowanieSap);
	                zapProcessMap.put("t1_status_linii", noweStatusy);
	                
	                	// Only activities that are running or not yet started are fetched;
	                	// completed ones keep their old statuses.
	                	WfActivity [] wfaArray = SharkFunctions.getWfActivities(t, zapProcId, new String[]
	                    		                         { "open.running", "open.not_running.not_started" });
		        		if (wfaArray != null)
		    		    {
					
		    		    	log.debug ("Ilo\u015b\u0107 aktywnych zada\u0144 w procesie: " + wfaArray.length);
		    		    	for (int i=0; i<wfaArray.length; i++)
		    		        {
							
		    		    	 	try
		    		        	{
		    		        		Map<String, Object> zapActivityMap = SharkFunctions.GetActivityContext(t, wfaArray[i]);
		    		        		// Each activity context names its process and activity ids;
		    		        		// only activities of this requisition process are updated, and
		    		        		// those whose id contains "agri_przyj" are left untouched.
		    		        		String zapOtwartychProcId = (String) zapActivityMap.get("ProccessId");
		    		        		String zapActId = (String) zapActivityMap.get("ActivityId");
		    	                    
		    		        		log.debug("procId: " + zapOtwartychProcId + ", ActivityId: ".concat(zapActId));
		    		        		if(zapOtwartychProcId.equals(zapProcId) && !zapActId.contains("agri_przyj"))
		    		        		{
		    		        			zapActivityMap.put("t1_status_linii", noweStatusy);
	                                    log.debug("Nowe statusy linii zapotrzebowa\u0144: ".concat(noweStatusy));
	                                 
	                                    // zadanie oczekiwania zamykane, gdy zadna linia nie czeka juz na przyjecie ani akceptacje
	                                    if( zapActId.indexOf("oczekiwanie") >= 0 && noweStatusy.indexOf("Oczekiwanie na przyj\u0119cie") < 0 && noweStatusy.indexOf("Zaakceptowana") < 0)
	                                    {
	                                    	// The flag goes into both maps so that the requisition
	                                    	// process context written at the end also carries
	                                    	// "KONIEC".
	                                    	zapActivityMap.put("dzialanie", "KONIEC");
	                                    	zapProcessMap.put("dzialanie", "KONIEC");
	                                    	
	                                    	log.debug("Znaleziono zadanie Oczekiwanie na utworzenie zam\u00f3wienia. Zako\u0144czenie zadania i przes\u0142anie do modyfikacji.");                            		
		                                			                                
		                                    // An assignment is accepted before the activity is
		                                    // completed; only the first assignment from the
		                                    // iterator is taken.
		                                    if (wfaArray[i].state(t).compareTo("open.not_running.not_started") == 0 || wfaArray[i].state(t).compareTo("open.running") == 0)
		                                    {
		                                    	log.debug("Akceptowanie zadania");
		                                       	WfAssignmentIterator wfai = wfaArray[i].get_iterator_assignment(t);
		                                        WfAssignment wfass = wfai.get_next_object();
		                                        wfass.set_accepted_status(t, true);
		                                    }                            		
			                                			                                
		                                    // The context is set before complete so that the
		                                    // transition after this activity sees the new statuses
		                                    // and "dzialanie".
		                                    wfaArray[i].set_process_context(t, zapActivityMap);
	                                        wfaArray[i].complete(t);
	                                            
	                                        log.debug("Zamkni\u0119to zadanie oczekiwania na przyj\u0119cie.");            		
	                                    }
	                                    else
	                                            
	                                    {
	                                        // Activities that are not being closed still get the
	                                        // new status line but stay open.
	                                        wfaArray[i].set_process_context(t, zapActivityMap);
	                                    }
		    		        		}
		    		        	}
		    					catch (Exception e) 
		    					{
		    						// A failure on one activity is only logged; the loop goes on
		    						// to the remaining activities and the process context is still
		    						// saved.
		    						log.error(e.getMessage(), e);
		    					}	            	    
		    		        }
		    		    }
	                zapProces.set_process_context(t, zapProcessMap);
	                
					// Besides the in-engine context, the requisition's variables are also
					// persisted to the database, using the XPDL package that defines its process.
					DBManagement dbm =  new DBManagement();
			
					org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(zapProcId);
		    		dbm.SaveVariableValuesToDB(t, pack, zapProces, zapProcessMap);	
	                }
	                else
	                {
	                	log.error("Nie uda\u0142o si\u0119 znale\u017a\u0107 procesu dla zapotrzebowania SAP o numerze: ".concat(zapotrzebowanieSap));
	                }

	            }
	            
	        }
	        else
	        {
	        	log.debug("Przyj\u0119cie nie jest ca\u0142kowite, nie zamykamy proces\u00f3w zapotrzebowa\u0144.");
	        }
	        
	        // The current process's context is written back.
	        wfProcess.set_process_context(t, processContextMap);
		}
		
	    catch (Exception e) 
		{
	    	// On any failure a dated comment with the exception text is added to the current
	    	// activity, the activity map is stored, and the exception is rethrown so the calling
	    	// tool agent sees the failure.
	    	sError = "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.\n" + e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId, sError);
	        P0039Tools.pobierzIZapiszMape(sProcessId,sActivityId);
	        
			throw e;
		}
		
		log.debug("*************** agri.zapotrzebowania.CloseZapotrzebowania finished ********");
	}
    
    /**
     * Builds the requisition's new t1_status_linii: for every receipt row of this requisition that
     * is fully received or has receipt type "Zamknięcie linii", the requisition position with the
     * same number is set to "Przyjęta". Other positions keep their status, and the count of
     * entries never changes. Example: positions "10;20", statuses "Zaakceptowana;Zaakceptowana",
     * and a fully received row for position 20 give "Zaakceptowana;Przyjęta".
     */
    private static String stworzLinieUaktualnionychStatusow(Map<String, Object> zapMapa, Map<String, Object> processContextMap, String zapotrzebowanie) 
    {
        String answer = "";
        
        String []obecneStatusy = ((String)zapMapa.get("t1_status_linii")).split(";", -1);
        String []numeryPozycjiZapotrzebowania = ((String)zapMapa.get("t1_numer_pozycji")).split(";", -1);
        String[] COL_IDS = {
                "t2_numer_zapotrzebowania_sap","t2_numer_pozycji_sap","t2_numer_linii_zamowienia_sap","t2_status_linii","t2_numer_pz_sap","t2_typ_przyjecia"};
        // Turns the parallel t2 column lists into one map per receipt row, keyed by the column ids
        // above.
        List<Map<String, String>> listOfRows = DynamicTableFunctions.convertFromMapToListOfMaps(processContextMap, COL_IDS);

        for (Map<String, String> row : listOfRows) 
        {
            String numer = row.get(COL_IDS[0]);
            String statusLiniiPrzyjecia = row.get(COL_IDS[3]);
            String typPrzyjecia = row.get(COL_IDS[5]);
            String numerPozycjiZapotrzebowaniaZPrzyjecia = row.get(COL_IDS[1]);
            
            if(numer.compareTo(zapotrzebowanie) == 0)
            {
                if(statusLiniiPrzyjecia.compareTo("Przyj\u0119to ca\u0142kowicie") == 0 || typPrzyjecia.compareTo("Zamkni\u0119cie linii") == 0)
                {
                    for(int i = 0; i < numeryPozycjiZapotrzebowania.length; i++)
                    {
                        String numerPozycjiZapotrzebowania = numeryPozycjiZapotrzebowania[i];
                        if(numerPozycjiZapotrzebowania.compareTo(numerPozycjiZapotrzebowaniaZPrzyjecia) == 0)
                            obecneStatusy[i] = "Przyj\u0119ta";
                    }
                }
            }
        }
        
        // Rejoins the statuses with ';' in their original order, with no leading or trailing
        // separator.
        for( int i=0; i<obecneStatusy.length; i++)
        {
            if (i>0)
            {
            	answer =  answer.concat(";").concat(obecneStatusy[i]);
            }
            else
            {
            	answer =  answer.concat(obecneStatusy[i]);
            }
        }
        
        return answer;
    }
	
    /**
     * Finds the "agri_zapot" processes indexed under nr_zapotrzebowania_sap equal to the given
     * number. Duplicates are dropped and the first id in search order is returned, or "" when
     * nothing matches; if several processes match, only the first is ever updated.
     */
    private static String znajdzProcesPoZapotrzebowaniuSap(String zapotrzebowanieSap) 
	{
		String processDefId = "agri_zapot";
	    ProcessFinder pf = FinderFactory.getProcessFinder();
		Map<String, Object> hmAdSearchVar = new HashMap<String, Object>();
		hmAdSearchVar.put("nr_zapotrzebowania_sap", zapotrzebowanieSap);

		List<String> processes = pf.findProcessIdsByIndexes(processDefId, hmAdSearchVar);
		List<String> results = new ArrayList<String>();
		String proc_id = null;

		for (Iterator<String> iter = processes.iterator(); iter.hasNext();) 
		{                	
			proc_id = iter.next();
			if (!results.contains(proc_id)) 
			{
				results.add(proc_id);
				log.debug("dodawany processid: " +proc_id);
			}
		}
		log.debug("results.size: " +results.size());
		
		if (!results.isEmpty()) 
		{
			return results.get(0);
		}
		
		return "";
	}
}
