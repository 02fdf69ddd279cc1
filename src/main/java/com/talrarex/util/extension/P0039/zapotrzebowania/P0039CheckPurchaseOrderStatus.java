/*
 * Synchronises requisition workflow processes with rows from the requisition and order tables,
 * starts receipt processes for new orders, and closes work that no longer needs handling.
 * AktualizacjaZapotrzebowanOrazTworzenieZamowien runs four stages in a fixed order:
 * uaktualnijZapotrzebowania patches changed requisition lines, stworzPrzyjeciaZamowien runs only
 * if that succeeded, and zamknijZakonczoneZapotrzebowania and zamknijZakonczoneZamowienia always
 * run afterwards. Per-line data in every process context is kept as parallel ';'-joined strings,
 * and a line's position in t1_numer_pozycji selects its cell in every other column. After a stage
 * has handled a table row it stamps the row's status_wf column, so the selecting queries skip that
 * row on later runs. The static USERNAME and PASSWORD are the workflow identity used to accept
 * tasks and to open the Shark connection.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.type.StandardBasicTypes;

/**
 * Every member is static and no instance state exists, so each call to the entry method starts
 * from fresh local variables.
 */
public class P0039CheckPurchaseOrderStatus {
	private static Logger log = Logger.getLogger(P0039CheckPurchaseOrderStatus.class);
    
	/**
	 * Read once when the class loads. Shark must already be initialised by then, and a missing
	 * property makes replaceAll throw during class initialisation. Double quotes are stripped
	 * because the value is used as a plain login for task acceptance and for the Shark connection.
	 */
	private static final String USERNAME = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
    /**
     * Unlike USERNAME, used as read with no quote stripping. It is only passed to the Shark
     * connect call in stworzPrzyjeciaZamowien.
     */
    private static final String PASSWORD = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");

	/**
	 * Entry point for the scheduled task. It returns nothing, and every failure is only logged, so
	 * callers cannot tell whether any stage failed.
	 */
	public static void AktualizacjaZapotrzebowanOrazTworzenieZamowien(){
		log.debug("*********** ZADANIE AUTOMATYCZNE: AktualizacjaZapotrzebowanOrazTworzenieZamowien *****************");
		// The result of the update stage decides whether receipt processes are created in this run
		// at all. Receipt creation reads line statuses that this stage may just have changed.
		Boolean czyOk = uaktualnijZapotrzebowania();
		log.debug("czyOk = " + czyOk);
		if(czyOk){
			// Reached only after a successful update, so receipt processes are never built from
			// requisition contexts whose pending changes failed to save.
			czyOk = stworzPrzyjeciaZamowien();
			if(czyOk){
				log.debug("Zadania wykonano.");
			} else {
				log.error("Nie udalo sie poprawnie utworzyc procesow przyjecia zamowien.");
			}
        } else {
			log.error("Nie udalo sie uaktualnic zapotrzebowan. Procesy przyjecia zamowien nie beda utworzone.");
        }
    
		// Both closing stages run even when the earlier stages failed. This stage returns nothing,
		// so only the second stage's result reaches the error log below.
		zamknijZakonczoneZapotrzebowania();
		// czyOk is reused here and now holds only the result of closing the receipts, not of the
		// earlier stages.
		czyOk = zamknijZakonczoneZamowienia();
 
		if(!czyOk) {
			log.error("Nie udało się wykonać zamykania zadań potwierdzenia przyjęcia powiązanych z zamkniętymi przyjęciami.");
		}
        log.debug("*********** ZADANIE AUTOMATYCZNE: AktualizacjaZapotrzebowanOrazTworzenieZamowien finished *****************");
	}
	
    /**
     * Pobieranie z tabeli bazy danych wszystkich zmian w zapotrzebowaniach.
     * Zapisanie informacji o zmianach do ProcessContext i ActivityContext w procesie zapotrzebowań.
     * W przypadku gdy zmiana dotyczy pozycji zapotrzebowań powiązanej z aktywnym zadaniem Oczekiwanie na utworzenie zamówienia, zadanie jest kończone z decyzją 'MODYFIKACJA'
     */
	private static Boolean uaktualnijZapotrzebowania(){
		// Rows are processed in groups sharing one requisition number. Each group's process
		// context is loaded once, every row's change is applied to it in memory, and the whole
		// context is saved when the next group starts or the loop ends.
		log.debug("***** P0039CheckOrederStatus.uaktualnijZapotrzebowania *****");
		
		// Stays true unless an exception reaches one of the two catch blocks. Rows whose line is
		// not found in the process context do not make it false.
		Boolean answer = true;
		// Selects rows that have a status and an empty status_wf and that join to a requisition
		// process with an 'oczekiwanie' activity in one of the two listed states. DISTINCT
		// collapses duplicates from several matching activities. Ordering by nr_dok and nr_poz
		// keeps each requisition's rows consecutive, which the grouping loop below depends on.
		String sQuery = "SELECT DISTINCT pm_cust_zapotrzebowanie.id, status, nr_dok, nr_poz, status_wf, opis, zamkniete, usuniete, pm_idx_ax_zapot.processId " +
				"FROM pm_cust_zapotrzebowanie " +
				"LEFT JOIN pm_idx_ax_zapot ON nr_dok = nr_zapotrzebowania_sap " +
				"LEFT JOIN activities ON pm_idx_ax_zapot.processId = activities.ProcessId " +
				"WHERE pm_idx_ax_zapot.processId is not NULL AND status is not NULL AND " +
				"(status_wf is NULL OR status_wf='') AND State IN ('1000001','1000003') AND ActivityDefinitionId='oczekiwanie' " +
				"ORDER BY nr_dok, nr_poz";
		SQLBuilder builder = new SQLBuilder(sQuery);
		// Every column is declared as a string scalar, and the keys given here are the ones read
		// from each result map below.
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.addScalar("nr_dok", StandardBasicTypes.STRING);
		builder.addScalar("nr_poz", StandardBasicTypes.STRING);
		builder.addScalar("status", StandardBasicTypes.STRING);
		builder.addScalar("status_wf", StandardBasicTypes.STRING);
		builder.addScalar("opis", StandardBasicTypes.STRING);
		builder.addScalar("zamkniete", StandardBasicTypes.STRING);
		builder.addScalar("usuniete", StandardBasicTypes.STRING);
		builder.addScalar("processId", StandardBasicTypes.STRING);

		// The query has no named parameters, so an empty parameter map is bound.
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		// Collects the id of every row visited, including rows whose line was not found, so all of
		// them are stamped together after saving.
		ArrayList<String> przetworzoneLinieZapotrzebowan = new ArrayList<String>();
		
		// Empty strings mark "no previous row". The check after the loop uses poprzednieProcessId
		// being still empty to detect that no rows were processed.
		String poprzednieZapotrzebowanie = "";
		String poprzednieProcessId = "";
		Boolean czyPobracProcessContext = false;
		Boolean czyZapisacZmiany = false;
		// The context currently being edited. Rows of the same requisition modify this same map
		// through uaktualnijDaneZapotrzebowania until it is flushed.
		Map<String,Object> procesZapotrzebowanContext = null;

		ProcessService processService = ServiceFactory.getProcessService();
		
		log.debug("Znaleziono "+ listOfMaps.size() +" linii zapotrzebowan do zmian.");
		
		try{
			for(int i = 0; i < listOfMaps.size(); i++){
				Map<String, Object> mapOfData = listOfMaps.get(i);
				przetworzoneLinieZapotrzebowan.add((String)mapOfData.get("id"));
				
				String noweZapotrzebowanie = (String)(mapOfData.get("nr_dok"));
				String noweProcessId = (String)(mapOfData.get("processId"));
				String numerLiniiSap = (String) mapOfData.get("nr_poz");
 				String opisSap = (String) mapOfData.get("opis");
				String statusSap = (String) mapOfData.get("status");
				
				log.debug("poprzednieZapotrzebowanie: " + poprzednieZapotrzebowanie + ", poprzednieProcess: " + poprzednieProcessId );
				log.debug("id: " + mapOfData.get("id") + ", noweZapotrzebowanie: " + noweZapotrzebowanie + ", noweProcessId: " + noweProcessId+ ", nr_poz: " + numerLiniiSap + ", status: " + statusSap);
				
				// Joins status and description with a hyphen, for example status "B" and opis
				// "usunieta" give "B-usunieta". A null description leaves the status unchanged.
				if(opisSap != null)
					statusSap = statusSap.concat("-").concat(opisSap);
                
                //dla pierwszej iteracji zawsze jest pobierany processcontext
                if(i == 0){
                	// The first row has no earlier group to save, so it only loads a context.
                	czyPobracProcessContext = true;
                    czyZapisacZmiany = false;
                }
				//Kolejna linia tego samego zapotrzebowania - bez pobierania process contextu
				else if(noweZapotrzebowanie.compareTo(poprzednieZapotrzebowanie) == 0){
					// Same requisition as the previous row: the already loaded context keeps
					// collecting changes and nothing is saved yet.
					czyPobracProcessContext = false;
                    czyZapisacZmiany = false;                
                }
                //wszelkie nadpisanie processcontextu wymaga że zostanie wcześniej wywołane 
                //zapisanie zmian zarówno w activity i processcontext, jak i przystąpienie do modyfikacji jakiejkolwiek linii
                //wymaga wcześniejszego uzyskania najnowszego processcontextu
                else{
                	//Pobranie nowego processcontextu jest potrzebne wraz z zapisem zmian w przypadku znalezienia reszty danychna następnej pozycji w bazie
                    czyPobracProcessContext = true;
                    // A new requisition begins. The previous group must be saved before its
                    // context variable is replaced, or its changes would be lost.
                    czyZapisacZmiany = true;
                }			
				
                //Zapisanie danych TYMCZASOWYCH, tzn zadanie jest wykonywane w dwóch krokach: najpierw dane sa aktualizowane a następnie zapisywane
                if(czyZapisacZmiany)
                    zapiszZmianyWZapotrzebowaniu(poprzednieProcessId, procesZapotrzebowanContext);
				
				// This runs after the save above, so the previous group's map is written before
				// the reference moves to the new process's context.
				if(czyPobracProcessContext)
					procesZapotrzebowanContext = processService.getProcessContext(noweProcessId);
				
				// Applies this row's status to the current in-memory context. Nothing reaches the
				// workflow until zapiszZmianyWZapotrzebowaniu is called.
				uaktualnijDaneZapotrzebowania(procesZapotrzebowanContext, numerLiniiSap, statusSap);
				
				poprzednieZapotrzebowanie = noweZapotrzebowanie;
				poprzednieProcessId = noweProcessId;
			}
			
			// The loop saves a group only when the next group starts, so the last group is still
			// unsaved here. For rows A/1, A/2, B/1, group A was saved at B/1 and group B is saved
			// now.
			if(poprzednieProcessId.compareTo("") == 0){
				log.debug("Brak procesów zapotrzebowań do uaktualnienia");
			} else {
				zapiszZmianyWZapotrzebowaniu(poprzednieProcessId, procesZapotrzebowanContext);
			}

			Connection conn = null;
			try {
				// Builds a comma list of ids for the IN clause, for example ids 5, 7 and 9 give
				// "5,7,9".
				String temp = "";
				for(String id: przetworzoneLinieZapotrzebowan){
					if(temp.compareTo("") != 0)
						temp = temp.concat(",");
					temp = temp.concat(id);
				}
				
				// With no rows there is nothing to stamp and no connection is opened.
				if(temp.compareTo("") != 0){
					InitialContext initialContext = new InitialContext();
					conn = null;
					// The connection comes from the container's JNDI data source rather than the
					// workflow services used above.
					DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
							
					conn = dataSource.getConnection();
					Statement stat = conn.createStatement();
					
					// Stamping status_wf as 'Przetworzone' takes these rows out of the selection
					// on later runs. The stamp is reached only after every group has been saved,
					// because an exception during saving jumps past this block to the outer catch.
					String sUpdateQuery = "UPDATE pm_cust_zapotrzebowanie SET status_wf='Przetworzone' WHERE id IN (" + temp + ")";
					log.debug(sUpdateQuery);
					stat.executeUpdate(sUpdateQuery);
					log.debug("Update query executed");
				}
		 	}
			catch(Exception e){
				// A failed stamp makes the stage report failure, which also stops receipt creation
				// in this run, even though the process contexts were already saved.
				answer = false;
				log.error(e.getMessage(), e);
			}
			finally {
				// Closing is attempted whether or not the update succeeded. A failure while
				// closing is only logged and does not change the result.
				try {
					if(conn!=null) 
						conn.close();
				} catch(Exception e){
					log.error(e.getMessage(), e);
				}
			}
		}
		catch(Exception e){
			// Any exception while grouping or saving ends processing of the remaining rows, and
			// none of the rows is stamped, so all of them are selected again next run.
			answer = false;
			log.error(e.getMessage(), e);
		}
		
		return answer;
	}
    
    /**
     * Zapisywanie informacji dla danego zapotrzebowania w procesie oraz w zadaniu.
     * @param procesZapotrzebowanId - id procesu zapotrzebowań, dla którego zmieniamy dane
     * @param procesZapotrzebowanContext - zaktualizowany context procesu zapotrzebowań
     */
    private static void zapiszZmianyWZapotrzebowaniu(String procesZapotrzebowanId, Map<String,Object> procesZapotrzebowanContext) throws Exception{
    	// Saves the context to the process, then updates every open activity of that process. A
    	// waiting activity whose id contains "oczekiwanie" is also given the decision MODYFIKACJA
    	// and accepted.
    	log.debug("procesZapotrzebowanId: " + procesZapotrzebowanId);
    	ProcessService processService = ServiceFactory.getProcessService();
    	ActivityService activityService = ServiceFactory.getActivityService();
    	
    	// The full requisition context is written first, so the process holds the new line columns
    	// even if a later activity update throws.
    	processService.setProcessContext(procesZapotrzebowanId, procesZapotrzebowanContext);
    	
    	// Builds a column that is "Tak" for each line marked "Do modyfikacji" and empty for every
    	// other line, with positions kept. For example "Zaakceptowana;Do modyfikacji;X" gives
    	// ";Tak;". split with limit -1 keeps trailing empty cells so the counts match.
    	String[] temp = ((String)procesZapotrzebowanContext.get("t1_status_linii")).split(";", -1);
    	String infoCzyZmieniono = "";
    	for(int i=0; i<temp.length; i++){
    		if(i>0) 
    			infoCzyZmieniono = infoCzyZmieniono.concat(";");
    		if(temp[i].compareTo("Do modyfikacji") == 0)
    			infoCzyZmieniono = infoCzyZmieniono.concat("Tak");
    	}
    	
    	// The open activities come from the shared P0039Tools helper. The loop below treats them
    	// as belonging to this requisition process.
    	List<Activity> activities = P0039Tools.pobierzOtwarteProcesy(procesZapotrzebowanId);
        Map<String, Object> activityMap = null;

		log.debug("Uaktualnienie danych procesu zapotrzebowań.");			
		for(Activity activity:activities) {
			String activityId = activity.getActivityId();
			log.debug("activityId: " + activityId);
			activityMap = activityService.getActivityContext(procesZapotrzebowanId, activityId);

			// The line columns and the change flags are copied into the activity's map, so forms
			// opened on the task show the same values as the process.
			activityMap.put("t1_status_linii", procesZapotrzebowanContext.get("t1_status_linii"));
			activityMap.put("t1_status_sap", procesZapotrzebowanContext.get("t1_status_sap"));
			activityMap.put("t1_zmiana_sap", infoCzyZmieniono);
			activityMap.put("t1_akceptacja", procesZapotrzebowanContext.get("t1_akceptacja"));
			
			//Jeśli w procesie zapotrzebowań wystąpiła zmiana dotycząca zadania oczekiwania to kończymy zadanie z decyzją MODYFIKACJA
			if(activityId.indexOf("oczekiwanie") >= 0){
				// The decision is written to both the process and the activity context, because
				// the process context is where the workflow reads the variable that routes the
				// task.
				activityMap.put("dzialanie", "MODYFIKACJA");				
				processService.setProcessContext(procesZapotrzebowanId, activityMap);
				activityService.setActivityContext(procesZapotrzebowanId, activityId, activityMap);
				
				log.debug("Znaleziono zadanie Oczekiwanie na utworzenie zamówienia. Zakończenie zadania i przesłanie do modyfikacji.");
				log.debug("Zadanie: processid: " + activity.getProcessId() + ", activityid: " + activity.getActivityId() + ", state: " + activity.getState());
				
				// Only activities that are not started or running are accepted. In any other state
				// the decision is stored but the task is left as it is.
				if(activity.getState().equals(ActivityState.NOT_STARTED) || 
						activity.getState().equals(ActivityState.RUNNING))
				{
					log.debug("Akceptowanie zadania");
					// Accepted under the configured workflow user with ownership ignored, so the
					// task completes even when it is assigned to someone else.
					AcceptationDefinition ad = new AcceptationDefinition(activity.getProcessId(), activityId, USERNAME, "");
					ad.setIgnoreOwnerShip(true);
					activityService.acceptActivity(ad);
				}
			} else {
				// For any other open activity only the process context is rewritten from the
				// requisition context, and the activity map built above is not stored.
				processService.setProcessContext(procesZapotrzebowanId, procesZapotrzebowanContext);
			}
		}
	}
    
    /**
     * Uaktualnianie wybranych pól po zmianie dotyczącej linii zapotrzebowań.
     * Zmiany zapisywane są tylko tymczasowo.
     *
     * @param mapaZapotrzebowania - zawiera zaktualizowany process context procesu zapotrzebowań
     * @param numerLiniiSap - numer linii zamówienia SAP, dla której zmiana musi zostać uaktualniona
     * @param statusSap - status linii zamówienia
     */
    private static void uaktualnijDaneZapotrzebowania(Map<String,Object> mapaZapotrzebowania, String numerLiniiSap, String statusSap){
        
        // Splits the four per-line columns with limit -1 so that empty cells stay in place and
        // index i refers to the same line in every array. All four keys must be present in the
        // map, or the cast and split throw.
        String[] statusy = ((String)mapaZapotrzebowania.get("t1_status_linii")).split(";", -1);
        String[] numeryLinii = ((String)mapaZapotrzebowania.get("t1_numer_pozycji")).split(";", -1);
        String[] statusySap = ((String)mapaZapotrzebowania.get("t1_status_sap")).split(";", -1);
        String[] akceptacje = ((String)mapaZapotrzebowania.get("t1_akceptacja")).split(";", -1);

        // Holds a 1-based line position, or -1 when the line is not found. With t1_numer_pozycji
        // "10;20;30" and numerLiniiSap "20", the match is at i=1, so the value is 2.
        int numerLiniiWorkflow = -1;
        for(int i=0; i<statusy.length; i++){
        	if(numeryLinii[i].compareTo(numerLiniiSap) == 0){
        		numerLiniiWorkflow = i+1;
        		break;
        	}
        }
        
        // Any found position is at least 1, so this test only excludes the not-found value -1.
        if(numerLiniiWorkflow >= 0){	
        	// The line becomes "Do modyfikacji", receives the new status text, and loses its
        	// acceptance, so it has to be accepted again.
        	statusy[numerLiniiWorkflow-1] = "Do modyfikacji";
        	statusySap[numerLiniiWorkflow-1] = statusSap;
        	akceptacje[numerLiniiWorkflow-1] = "";
        	
    		// Rejoins the arrays with ';'. For example statuses ["A","Do modyfikacji"] become
    		// "A;Do modyfikacji".
    		String noweStatusy = "";
    		String noweStatusySap = "";
    		String noweAkceptacje = "";

    		for(int i=0; i<statusy.length; i++){
    			if(i > 0){
    				noweStatusy = noweStatusy.concat(";");
    				noweStatusySap = noweStatusySap.concat(";");
    				noweAkceptacje = noweAkceptacje.concat(";");
    			}
    			noweStatusy = noweStatusy.concat(statusy[i]);
        		noweStatusySap = noweStatusySap.concat(statusySap[i]);
        		noweAkceptacje = noweAkceptacje.concat(akceptacje[i]);    			
    		}
    		
    		// The caller's map is changed in place. That is how the caller's
    		// procesZapotrzebowanContext collects the changes before it is saved.
    		mapaZapotrzebowania.put("t1_status_linii", noweStatusy);
			mapaZapotrzebowania.put("t1_status_sap", noweStatusySap);
			mapaZapotrzebowania.put("t1_akceptacja", noweAkceptacje);
        } else {
        	// An unknown line is only logged and the map stays unchanged, but its row id is still
        	// stamped as processed by the caller.
        	String numer = (String)mapaZapotrzebowania.get("nr_zapotrzebowania_sap");
        	log.error("Nie znaleziono linii w procesie zapotrzebowań odpowiadającej zapotrzebowaniu SAP: ".concat(numer).concat(", linia: ").concat(numerLiniiSap));
        }
    }
    
    /**
     * Tworzenie procesów potwierdzenia przyjęcia zamówień SAP.
     */
	private static Boolean stworzPrzyjeciaZamowien(){
		log.debug("CheckPurchaseOrderStatus.stworzPrzyjeciaZamowien()");
		// Groups the new order rows by order number and requisition login and starts one receipt
		// process per group. All processes are created in a single Shark transaction, and rows are
		// stamped only after that transaction commits.
		Boolean answer = true;
		SharkTransaction st = null;
		
		// Selects order rows with a null status_wf that join to a requisition process through the
		// requisition number. Ordering by order number, login, requisition and requisition line
		// makes every group consecutive, which the boundary checks in the loop require.
		String sQuery = "SELECT DISTINCT pm_cust_zamowienia.id, nr_zamowienia, nr_pozycji, zapotrzebowanie_dla_login, " +
				"processId, nr_zapotrz, nr_poz_zapotrz, status_wf, ilosc, wartosc_netto, jednostka, pm_cust_zamowienia.waluta, " +
				"nr_dostawcy, zaklad_dost " +
				"FROM pm_cust_zamowienia " +
				"LEFT JOIN pm_idx_agri_zapot ON nr_zapotrz = nr_zapotrzebowania_sap " +
				"WHERE processId is not NULL AND status_wf is NULL " +
				"ORDER BY nr_zamowienia, zapotrzebowanie_dla_login, nr_zapotrz, nr_poz_zapotrz";		
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("id", StandardBasicTypes.STRING);
		builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);
		builder.addScalar("nr_pozycji", StandardBasicTypes.STRING);
		builder.addScalar("nr_zapotrz", StandardBasicTypes.STRING);
		builder.addScalar("nr_poz_zapotrz", StandardBasicTypes.STRING);
		builder.addScalar("status_wf", StandardBasicTypes.STRING);
		builder.addScalar("zapotrzebowanie_dla_login", StandardBasicTypes.STRING);
		builder.addScalar("jednostka", StandardBasicTypes.STRING);
		builder.addScalar("ilosc", StandardBasicTypes.STRING);
		builder.addScalar("wartosc_netto", StandardBasicTypes.STRING);
		builder.addScalar("nr_dostawcy", StandardBasicTypes.STRING);
		builder.addScalar("waluta", StandardBasicTypes.STRING);
		builder.addScalar("processId", StandardBasicTypes.STRING);
		builder.addScalar("zaklad_dost", StandardBasicTypes.STRING);

		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		log.debug("listOfMaps.size = " + listOfMaps.size());
		
		// Stays false unless the transaction commit succeeds. A false value makes the stage fail
		// and leaves every row unstamped.
		Boolean czyCommitOk = false;
		SharkConnection shConnection = null;
		// Collects the ';'-joined receipt fields of the current group. It is replaced by a fresh
		// map after each process is created.
		HashMap<String, String> przyjecieContext = new HashMap<String, String>();
	    // Ids to stamp. On failure the list is cut back to the rows whose groups were already
	    // passed to utworzProcesPrzyjecia.
	    ArrayList<String> linieZamowienDoZmianyStatusu = new ArrayList<String>();
	    // Number of leading rows whose groups have been handed to utworzProcesPrzyjecia, used to
	    // trim the id list after a failure.
	    int liczbaZapisanychLinii = 0;
		
		try{
			ProcessService processService = ServiceFactory.getProcessService();
			// One transaction covers every process created in this run, and it is committed in the
			// finally block.
			st = P0039Tools.setSharkTransaction();
		    shConnection = Shark.getInstance().getSharkConnection();
		    // Process creation below goes through this connection, opened under the configured
		    // workflow user and password.
		    shConnection.connect(st, USERNAME, PASSWORD, "KlientTestowy", null);
			
			String poprzedniLogin = "";
			String poprzednieZamowienie = "";
			String poprzednieProcessId = "";
			String procesZapotrzebowan = null;
			Map<String,Object> procesZapotrzebowanContext = null;
			Boolean czyUtworzycProces = false;
			Boolean czyPobracNowyProcessContext = true;
			
			if(listOfMaps != null && !listOfMaps.isEmpty()){
				for(int i = 0; i < listOfMaps.size(); i++){
					Map<String, Object> mapOfData = listOfMaps.get(i);
					linieZamowienDoZmianyStatusu.add((String)mapOfData.get("id"));
					
					String noweZamowienie = (String)(mapOfData.get("nr_zamowienia"));
					String nowyLogin = (String)(mapOfData.get("zapotrzebowanie_dla_login"));
					String noweProcessId = (String)(mapOfData.get("processId"));
					String numerLinii = (String) mapOfData.get("nr_poz_zapotrz");
					String nrZapotrzebowania = (String)mapOfData.get("nr_zapotrz");
					
					log.debug("i: " + i + ", id: " + mapOfData.get("id") + ", noweZamowienie =" + noweZamowienie + ", poprzednieZamowienie: " + poprzednieZamowienie);			
					log.debug("nowe_zapotrzebowanie: " + nrZapotrzebowania);
					log.debug("nowyLogin =" + nowyLogin + ", poprzedniLogin: " + poprzedniLogin);
					log.debug("noweProcessId =" + noweProcessId + ", poprzednieZamowienie: " + poprzednieProcessId);			
				
					//Dla pierwszej iteracji nie jest tworzony proces, pobierany jest context dla procesu zapotrzebowań
					if(i==0){
						// The first row opens the first group: it loads that row's requisition
						// context and has no earlier group to create a process for.
						czyUtworzycProces = false;
						czyPobracNowyProcessContext = true;
					}
					else if(noweZamowienie.compareTo(poprzednieZamowienie) == 0){
						// Same order and same login: the row stays in the current receipt group.
						if(nowyLogin.compareTo(poprzedniLogin) == 0){
							//Jezeli to samo zamowienie i ten sam login zapotrzebowania to sprawdzanie czy robony z tego samego procesu zapotrzebowania
							if(noweProcessId.compareTo(poprzednieProcessId) == 0){
								// Same requisition process as before, so the loaded context keeps
								// collecting status changes.
								czyUtworzycProces = false;
								czyPobracNowyProcessContext = false;
							}
							else {
								//Jezeli to samo zamowienie i ten sam login zapotrzebowania, ale nowy/a inny/e proces/proces zapotrzebowań
								czyUtworzycProces = false;
								// A different requisition inside the same receipt group. The
								// previous requisition's line statuses are saved before its
								// context is replaced, while przyjecieContext keeps accumulating,
								// so one receipt can span several requisitions.
								zapiszStatusyLiniiZapotrzebowan(poprzednieProcessId, procesZapotrzebowan, procesZapotrzebowanContext);
								//zawsze pobieranie nowego context procesu zapotrzebowań
								czyPobracNowyProcessContext = true;
							}
						}
						else{
							//Jesli ten sam nr zamowienia ale inny login zatem tworzony nowy proces 
							czyUtworzycProces = true;
							//zawsze pobieranie nowego context procesu zapotrzebowań
							czyPobracNowyProcessContext = true;
						}
					}
					else{
						//Jesli inny nr zamowienia, tworzony nowy proces
						czyUtworzycProces = true;
						//zawsze pobieranie nowego context procesu zapotrzebowań
						czyPobracNowyProcessContext = true;
					}
					
					log.debug("czyItworzyćProces = " + czyUtworzycProces + ",  czyPobracNowyProcessContext: " + czyPobracNowyProcessContext);
				
					// A group boundary. The previous requisition context is saved and the receipt
					// is created before the context is reloaded below, because both calls still
					// need the previous group's context.
					if(czyUtworzycProces){
						zapiszStatusyLiniiZapotrzebowan(poprzednieProcessId, procesZapotrzebowan, procesZapotrzebowanContext);
						utworzProcesPrzyjecia(st, shConnection, procesZapotrzebowanContext, przyjecieContext);
						// For example, with rows 0 to 2 on order A and row 3 on order B, the value
						// becomes 3 at i=3, so a later failure keeps the ids of rows 0 to 2.
						liczbaZapisanychLinii = i;
						przyjecieContext = new HashMap<String, String>();
					}
					
					// At this point procesZapotrzebowan always names the process whose context is
					// loaded, and zapiszStatusyLiniiZapotrzebowan relies on that.
					if(czyPobracNowyProcessContext){
						procesZapotrzebowan = noweProcessId;
						procesZapotrzebowanContext = processService.getProcessContext(noweProcessId);
					}
					
					// Adds this row to the receipt fields and marks its requisition line. Rows
					// whose line is not "Zaakceptowana" add nothing.
					uaktualnijDaneTymczasoweNowaLinia(numerLinii, przyjecieContext, procesZapotrzebowanContext, mapOfData);
					
					poprzedniLogin = nowyLogin;
					poprzednieZamowienie = noweZamowienie;
					poprzednieProcessId = noweProcessId;
					// Written on every row, but within one group the order number never changes,
					// so the value stays the same.
					przyjecieContext.put("numer_zamowienia", noweZamowienie);
				}
				
				// The loop creates a group's process only when the next group starts, so the last
				// group is saved and created here.
				zapiszStatusyLiniiZapotrzebowan(poprzednieProcessId, procesZapotrzebowan, procesZapotrzebowanContext);
				utworzProcesPrzyjecia(st, shConnection, procesZapotrzebowanContext, przyjecieContext);
				// Every row now belongs to a group handed to utworzProcesPrzyjecia.
				liczbaZapisanychLinii = listOfMaps.size();
			}
			else {
				log.info("Brak nowych zamówień do przetworzenia.");
			}
		}
		catch (Exception e)
		{
			answer = false;
			// Drops the ids of rows whose groups were not handed over. For example, with 5 rows
			// and a failure after the value 3, only the first three ids stay in the list.
			linieZamowienDoZmianyStatusu.subList(liczbaZapisanychLinii, linieZamowienDoZmianyStatusu.size()).clear();
			log.error(e.getMessage(), e);
		}
		finally{
			if(shConnection != null){
				try {
					// Disconnects before the commit. A disconnect error is only logged and does
					// not stop the commit.
					shConnection.disconnect(st);
				} catch (Exception ex) {
					log.error(ex.getMessage(), ex);
				}
			}
			
			if(st != null){
				// The commit is attempted even after an exception, so processes created before a
				// failure are still committed. If the transaction was never created, czyCommitOk
				// stays false.
				czyCommitOk = P0039Tools.commitSharkTransaction(st);
			}
		}
		
		// Rows are stamped only after a successful commit, so rows behind uncommitted processes
		// are selected again next run.
		if(czyCommitOk == true) {
			Connection conn = null;
			try {
				String temp = "";
				for(String id: linieZamowienDoZmianyStatusu){
					if(temp.compareTo("") != 0)
						temp = temp.concat(",");
					temp = temp.concat(id);
				}
				
				if(temp.compareTo("") != 0){
					InitialContext initialContext = new InitialContext();
					conn = null;
					DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
							
					conn = dataSource.getConnection();
					Statement stat = conn.createStatement();
					
					// The 'Wait PZ' stamp takes these order rows out of the selection on later
					// runs.
					String sUpdateQuery = "UPDATE pm_cust_zamowienia SET status_wf='Wait PZ' WHERE id IN (" + temp + ")";
					log.debug(sUpdateQuery);
					stat.executeUpdate(sUpdateQuery);
					log.debug("Update query executed");
				}
		 	}
			catch(Exception e){
				answer = false;
				log.error(e.getMessage(), e);
			}
			finally {
				try {
					if(conn!=null) 
						conn.close();
				} catch(Exception e){
					log.error(e.getMessage(), e);
				}
			}
		} else {
			// A failed commit alone makes the stage fail, even when no exception was thrown.
			answer = false;
		}
		
		return answer;
	}
	
	/**
	 * Zapisanie statusów linii w procesie zapotrzebowań oraz w jego otwartych zadaniach.
	 * @param procesZapotrzebowanId - id procesu zapotrzebowań, dla którego zmieniamy dane
	 * @param processIdZapotrzebowan - id procesu, dla którego przypisujemy dane
	 * @param mapa - zawiera dane do zapisania w procesie
	 */
    private static void zapiszStatusyLiniiZapotrzebowan(String procesZapotrzebowanId, String processIdZapotrzebowan, Map<String,Object> mapa) throws Exception{
    	// Writes the context to processIdZapotrzebowan and updates the open activities of
    	// procesZapotrzebowanId. At both call sites these two arguments hold the id of the last
    	// loaded requisition.
    	ProcessService processService = ServiceFactory.getProcessService();
    	ActivityService activityService = ServiceFactory.getActivityService();

		// Only t1_status_linii is changed on the activities below, but the whole requisition map
		// is written to the process here.
		processService.setProcessContext(processIdZapotrzebowan, mapa);
    	List<Activity> activities = P0039Tools.pobierzOtwarteProcesy(procesZapotrzebowanId);
        Map<String, Object> activityMap = null;

		log.debug("Uaktualnienie danych procesu zapotrzebowań.");
		
		for(Activity activity:activities) {
			String processId = activity.getProcessId();
			String activityId = activity.getActivityId();
			
			log.debug("processId: " + processId + ", activityId: " + activityId);
			
			activityMap = activityService.getActivityContext(processId, activityId);
			// Each open activity gets the new line status column in its own context.
			activityMap.put("t1_status_linii", mapa.get("t1_status_linii"));
			activityService.setActivityContext(processId, activityId, activityMap);

			// The activity's whole map is then written back as the process context, so with
			// several open activities the values of the last one end up in the process.
			processService.setProcessContext(processId, activityMap);
		}
	}
    
    /**
     * Uaktualnianie wybranych pól po zmianie dotyczącej linii zapotrzebowań.
     * Zmiany zapisywane są tylko tymczasowo.
     * 
     * @param numerLiniiSap - numer linii zamówienia SAP, dla której zmiana musi zostać uaktualniona
     * @param przyjecieContext - kontekst nowego procesu przyjęcia
     * @param mapaZapotrzebowania - zawiera dane zapotrzebowania z bazy danych
     * @param mapOfData - zawiera dane z pierwszej pasującej mapy tabeli bazy danych dotyczącej danego zamówienia
     * 
     */
    private static void uaktualnijDaneTymczasoweNowaLinia(String numerLiniiSap, HashMap<String, String> przyjecieContext, Map<String,Object> mapaZapotrzebowania, Map<String,Object> mapOfData){
        
    	// Only t1_status_linii and t1_numer_pozycji are needed to find the line. The other
    	// requisition columns are read only when the line qualifies.
    	String[] statusy = ((String)mapaZapotrzebowania.get("t1_status_linii")).split(";", -1);
        String[] numeryLinii = ((String)mapaZapotrzebowania.get("t1_numer_pozycji")).split(";", -1);
    	
        // Position is 1-based, and -1 means not found, as in uaktualnijDaneZapotrzebowania.
        int numerLiniiWorkflow = -1;
        for(int i=0; i<statusy.length; i++){
        	if(numeryLinii[i].compareTo(numerLiniiSap) == 0){
        		numerLiniiWorkflow = i+1;
        		break;
        	}
        }
        
        if(numerLiniiWorkflow >= 0){	        	
        	String tempStatus = statusy[numerLiniiWorkflow-1];
        	//Tylko dla linii ze statusem zaakceptowana dokonujemy zmian do przekazania dalej do przyjęcia powiązanego z wczytywaniem zamówienia
        	if(tempStatus.compareTo("Zaakceptowana") == 0){
        		// Only lines still "Zaakceptowana" move to "Oczekiwanie na przyjęcie" and enter
        		// the receipt. Rows for any other status change neither map, so when no row in a
        		// group qualifies, t1_nr_mpk is never set and no process is created.
        		statusy[numerLiniiWorkflow-1] = "Oczekiwanie na przyjęcie";
     
        		// Each requisition column is split with limit -1 and read at the same position, so
        		// its cell belongs to the matched line.
        		String[] t1_opis_pozycji = ((String)mapaZapotrzebowania.get("t1_opis_pozycji")).split(";", -1);
        		String[] t1_indeks = ((String)mapaZapotrzebowania.get("t1_indeks")).split(";", -1);
        		String[] t1_jednostka = ((String)mapaZapotrzebowania.get("t1_jednostka")).split(";", -1);
        		String[] t1_ilosc = ((String)mapaZapotrzebowania.get("t1_ilosc")).split(";", -1);
        		String[] t1_nr_mpk = ((String)mapaZapotrzebowania.get("t1_nr_mpk")).split(";", -1);
        		String[] t1_szacunkowa_cena_jednostkowa = ((String)mapaZapotrzebowania.get("t1_szacunkowa_cena_jednostkowa")).split(";", -1);
        		String[] t1_szacunkowa_wartosc = ((String)mapaZapotrzebowania.get("t1_szacunkowa_wartosc")).split(";", -1);
        		String[] t1_akceptujacy_login = ((String)mapaZapotrzebowania.get("t1_akceptujacy_login")).split(";", -1);
        		String[] t1_akceptujacy = ((String)mapaZapotrzebowania.get("t1_akceptujacy")).split(";", -1);
        		String numer_zapotrzebowania = (String)mapaZapotrzebowania.get("numer_zapotrzebowania");
        		String data_zgloszenia = (String)mapaZapotrzebowania.get("data_zgloszenia");
        		String waluta = (String)mapaZapotrzebowania.get("waluta");        		
        		
            	String nr_zapotrzebowania_sap = (String) mapOfData.get("nr_zapotrz");
            	String numer_pozycji_sap = (String)mapOfData.get("nr_poz_zapotrz");
            	String numer_linii_zamowienia_sap = (String)mapOfData.get("nr_pozycji");
        		String status_linii = "Oczekiwanie na przyjęcie";
        		String jednostka_zamowienia = (String)mapOfData.get("jednostka");
        		String ilosc_zamowienia = (String)mapOfData.get("ilosc");
        		//wyliczenie ceny jednostkowej, ponieważ w bazie przechowywana jest wartość nie cena jednostkowa, 
        		//a nie mamy w bazie informacji o ilości jednostek ceny jednostkowej, więc przyjmujemy że jest to 1 sztuka.            		                            		
        		Double ilosc = Double.valueOf(ilosc_zamowienia);
            	Double wartosc = Double.valueOf((String)mapOfData.get("wartosc_netto"));
            	// The table stores a net line value, not a unit price, so the price is value
            	// divided by quantity, for example 250.0 / 4 gives "62.5". A quantity or value
            	// that is not numeric makes Double.valueOf throw, and the exception ends the
            	// caller's loop.
            	Double cenaJednostkowa = wartosc / ilosc;
            	String cena_jednostkowa_sap = String.valueOf(cenaJednostkowa);            		
        		String waluta_zamowienia = (String)mapOfData.get("waluta");
        		String numer_dostawcy = (String)mapOfData.get("nr_dostawcy");
        		// The supplier name and tax number start as the supplier number, so they are
        		// filled even when no contractor record is found.
        		String dostawca = (String)mapOfData.get("nr_dostawcy");	//zabezpieczenie, na wypadek braku rekordu (powinien przy mastercontractors!)
        		String nip_dostawcy = (String)mapOfData.get("nr_dostawcy"); //zabezpieczenie, na wypadek braku rekordu (powinien przy mastercontractors!)
        		log.debug("numer_dostawcy = " + numer_dostawcy);
        		
        		// Each returned contractor overwrites both values, so when several match, the last
        		// one returned wins.
        		List<Map<String, Object>> listOfContractors = P0039Tools.pobierzKontrahentaPoNumerze(numer_dostawcy);
        		if (listOfContractors != null && listOfContractors.size() > 0)
        		{
        			for(Map<String, Object> contractor:listOfContractors) 
        			{
        				dostawca = (String)contractor.get("nazwa");
        				nip_dostawcy = (String)contractor.get("nip");        			
        			}
        		}
        		
        		//Jeśli po wyszukiwaniu dostawcy w masterdatach, nadal jest null, jest przypisywany pusty string
        		if (nip_dostawcy == null) 
        		{
        			// Only the tax number is defaulted to an empty string. The supplier name keeps
        			// whatever the lookup returned.
        			nip_dostawcy = "";
        		}        			
        		
                String zapotrzebowanie_dla_login = (String)mapOfData.get("zapotrzebowanie_dla_login");
                // Resolves the display name for the login through Tools, and the login and name
                // are then stored side by side.
                String zapotrzebowanie_dla = Tools.GetRealUserName(zapotrzebowanie_dla_login);
                
                String numerMpk = przyjecieContext.get("t1_nr_mpk");
                // An absent or empty t1_nr_mpk marks the first qualifying line of this receipt
                // group, so the fields are set. Every later line appends ";value", for example
                // t1_ilosc "2" then becomes "2;5".
                if(numerMpk == null || numerMpk.compareTo("") == 0){
                	przyjecieContext.put("t1_opis_pozycji", t1_opis_pozycji[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_indeks", t1_indeks[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_jednostka", t1_jednostka[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_ilosc", t1_ilosc[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_nr_mpk", t1_nr_mpk[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_szacunkowa_cena_jednostkowa", t1_szacunkowa_cena_jednostkowa[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_szacunkowa_wartosc", t1_szacunkowa_wartosc[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_zapotrzebowanie_dla_login", zapotrzebowanie_dla_login);
                	przyjecieContext.put("t1_zapotrzebowanie_dla", zapotrzebowanie_dla);                	
                	przyjecieContext.put("t1_akceptujacy_login", t1_akceptujacy_login[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_akceptujacy", t1_akceptujacy[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t1_numer_zapotrzebowania", numer_zapotrzebowania);
                	przyjecieContext.put("t1_data_zgloszenia", data_zgloszenia);
                	przyjecieContext.put("t1_waluta", waluta);
                	przyjecieContext.put("t2_numer_zapotrzebowania_sap", nr_zapotrzebowania_sap);
                	przyjecieContext.put("t2_numer_pozycji_sap", numer_pozycji_sap);
                	przyjecieContext.put("t2_numer_linii_zamowienia_sap", numer_linii_zamowienia_sap);
                	przyjecieContext.put("t2_status_linii", status_linii);
                	// The order-side index reuses the requisition line's index, because the order
                	// row carries no index column.
                	przyjecieContext.put("t2_indeks_zamowienia", t1_indeks[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t2_jednostka_zamowienia", jednostka_zamowienia);
                	przyjecieContext.put("t2_ilosc_zamowienia", ilosc_zamowienia);
                	przyjecieContext.put("t2_cena_jednostkowa_sap", cena_jednostkowa_sap);
                	przyjecieContext.put("t2_waluta", waluta_zamowienia);
                	przyjecieContext.put("t2_dostawca_sap", dostawca);
                	przyjecieContext.put("t2_nip_dostawcy_sap", nip_dostawcy);
                	przyjecieContext.put("t2_numer_dostawcy_sap", numer_dostawcy);
                	// The discrepancy approver defaults to the person who accepted the requisition
                	// line.
                	przyjecieContext.put("t2_akceptujacy_rozbieznosci_login", t1_akceptujacy_login[numerLiniiWorkflow-1]);
                	przyjecieContext.put("t2_akceptujacy_rozbieznosci", t1_akceptujacy[numerLiniiWorkflow-1]);
                	
                    log.debug("nr_zapotrzeb_sap: " + nr_zapotrzebowania_sap + ", nr_pozycji_sap: " + numer_pozycji_sap + ", numer_linii_zam_sap: " + numer_linii_zamowienia_sap);
                } else {
                	// Each append joins with ';', so all receipt columns keep one cell per
                	// qualifying line in the same order. String.concat throws on a null argument,
                	// so every appended value must be non-null.
                	przyjecieContext.put("t1_opis_pozycji",	przyjecieContext.get("t1_opis_pozycji").concat(";").concat(t1_opis_pozycji[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_indeks", przyjecieContext.get("t1_indeks").concat(";").concat(t1_indeks[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_jednostka", przyjecieContext.get("t1_jednostka").concat(";").concat(t1_jednostka[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_ilosc", przyjecieContext.get("t1_ilosc").concat(";").concat(t1_ilosc[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_nr_mpk", przyjecieContext.get("t1_nr_mpk").concat(";").concat(t1_nr_mpk[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_szacunkowa_cena_jednostkowa", przyjecieContext.get("t1_szacunkowa_cena_jednostkowa").concat(";").concat(t1_szacunkowa_cena_jednostkowa[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_szacunkowa_wartosc", przyjecieContext.get("t1_szacunkowa_wartosc").concat(";").concat(t1_szacunkowa_wartosc[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_zapotrzebowanie_dla_login", przyjecieContext.get("t1_zapotrzebowanie_dla_login").concat(";").concat(zapotrzebowanie_dla_login));
                	przyjecieContext.put("t1_zapotrzebowanie_dla", przyjecieContext.get("t1_zapotrzebowanie_dla").concat(";").concat(zapotrzebowanie_dla));                	
                	przyjecieContext.put("t1_akceptujacy_login", przyjecieContext.get("t1_akceptujacy_login").concat(";").concat(t1_akceptujacy_login[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_akceptujacy", przyjecieContext.get("t1_akceptujacy").concat(";").concat(t1_akceptujacy[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t1_numer_zapotrzebowania", przyjecieContext.get("t1_numer_zapotrzebowania").concat(";").concat(numer_zapotrzebowania));
                	przyjecieContext.put("t1_data_zgloszenia", przyjecieContext.get("t1_data_zgloszenia").concat(";").concat(data_zgloszenia));
                	przyjecieContext.put("t1_waluta", przyjecieContext.get("t1_waluta").concat(";").concat(waluta));                	
                	przyjecieContext.put("t2_numer_zapotrzebowania_sap", przyjecieContext.get("t2_numer_zapotrzebowania_sap").concat(";").concat(nr_zapotrzebowania_sap));
                	przyjecieContext.put("t2_numer_pozycji_sap", przyjecieContext.get("t2_numer_pozycji_sap").concat(";").concat(numer_pozycji_sap));
                	przyjecieContext.put("t2_numer_linii_zamowienia_sap", przyjecieContext.get("t2_numer_linii_zamowienia_sap").concat(";").concat(numer_linii_zamowienia_sap));
                	przyjecieContext.put("t2_status_linii", przyjecieContext.get("t2_status_linii").concat(";").concat(status_linii));
                	przyjecieContext.put("t2_indeks_zamowienia", przyjecieContext.get("t2_indeks_zamowienia").concat(";").concat(t1_indeks[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t2_jednostka_zamowienia", przyjecieContext.get("t2_jednostka_zamowienia").concat(";").concat(jednostka_zamowienia));
                	przyjecieContext.put("t2_ilosc_zamowienia", przyjecieContext.get("t2_ilosc_zamowienia").concat(";").concat(ilosc_zamowienia));
                	przyjecieContext.put("t2_cena_jednostkowa_sap", przyjecieContext.get("t2_cena_jednostkowa_sap").concat(";").concat(cena_jednostkowa_sap));
                	przyjecieContext.put("t2_waluta", przyjecieContext.get("t2_waluta").concat(";").concat(waluta_zamowienia));
                	przyjecieContext.put("t2_dostawca_sap", przyjecieContext.get("t2_dostawca_sap").concat(";").concat(dostawca));
                	przyjecieContext.put("t2_nip_dostawcy_sap", przyjecieContext.get("t2_nip_dostawcy_sap").concat(";").concat(nip_dostawcy));                	
                	przyjecieContext.put("t2_numer_dostawcy_sap", przyjecieContext.get("t2_numer_dostawcy_sap").concat(";").concat(numer_dostawcy));
                	przyjecieContext.put("t2_akceptujacy_rozbieznosci_login", przyjecieContext.get("t2_akceptujacy_rozbieznosci_login").concat(";").concat(t1_akceptujacy_login[numerLiniiWorkflow-1]));
                	przyjecieContext.put("t2_akceptujacy_rozbieznosci", przyjecieContext.get("t2_akceptujacy_rozbieznosci").concat(";").concat(t1_akceptujacy[numerLiniiWorkflow-1]));
                	
                    log.debug("nr_zapotrzeb_sap: " + nr_zapotrzebowania_sap + ", nr_pozycji_sap: " + numer_pozycji_sap + ", numer_linii_zam_sap: " + numer_linii_zamowienia_sap);
                }
                
                // Rejoins the status column and writes it into the requisition context in place,
                // so the caller can save it later.
                String noweStatusy = "";
                for(int i=0; i<statusy.length; i++){
                    if(i > 0){
                        noweStatusy = noweStatusy.concat(";");
                    }
                    noweStatusy = noweStatusy.concat(statusy[i]);
                }       		
                mapaZapotrzebowania.put("t1_status_linii", noweStatusy);
            }
        } else {
        	// An unknown line is only logged, and its row id is still stamped if the run commits.
        	String numer = (String)mapaZapotrzebowania.get("nr_zapotrzebowania_sap");
        	log.error("Nie znaleziono linii w procesie zapotrzebowań odpowiadającej zapotrzebowaniu SAP: ".concat(numer).concat(", linia: ").concat(numerLiniiSap));
        }
    }
    
    /**
     * Tworzenie procesu potwierdzenia przyjęcia zamówienia.
     * 
     * @param st - sharktransaction do komunikacji z silnikiem
     * @param shConnection - connection procesu, musi zakończyć się zatwierdzeniem transakcji
     * @param procesZapotrzebowanContext - processcontext z procesu zapotrzebowań
     * @param przyjecieContext - dane z dla pól procesu z pierwszej pasującej mapy tabeli bazy danych dla danego zamówienia
     */
    private static void utworzProcesPrzyjecia(SharkTransaction st, SharkConnection shConnection, Map<String,Object> procesZapotrzebowanContext, HashMap<String, String> przyjecieContext) throws Exception{
		// Creates and starts one receipt process for the accumulated group inside the caller's
		// transaction, or creates nothing when the group had no qualifying line.
		log.debug("***** P0039CheckPurchaseStatus.utworzProcesPrzyjecia *****");
		
		DBManagement dbm = new DBManagement();
		// The receipt process is always created from this fixed definition id, and the package is
		// found from it.
		String processDefId = "ax_przyj";
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		String packageId = pack.getId();
        WfProcess shProcess = null;
		String numeryMpk = przyjecieContext.get("t1_nr_mpk");
		// t1_nr_mpk is set only when at least one line qualified, so an absent or empty value
		// means every row in the group was skipped.
		if(numeryMpk != null && numeryMpk.compareTo("") != 0){
	        log.debug("Tworzenie procesu - packageId: " + packageId + " processDefId: " + processDefId);
	        // The process is only created here and is started further down, after its variables
	        // are set.
	        shProcess = shConnection.createProcess(st, packageId, processDefId);
	        log.debug("Proces utworzony.");
	
	        // Default variables are filled under "SYSTEM", then a locale entry is created from the
	        // new process's key and name.
	        Tools.SetDefaultVariablesForCreateProcess(st, "SYSTEM", shProcess, processDefId, pack);
			ProcessLocale.createProcessLocale(shProcess.key(st), shProcess.name(st), processDefId);
	                	
        	Map<String, Object> przyjecieMap = SharkFunctions.GetProcessContext(st, shProcess);
        	
        	// The creator fields come from the requisition context passed in, which is the context
        	// of the last requisition loaded for this group.
        	przyjecieMap.put("tworzacy_zapotrzebowanie_login", procesZapotrzebowanContext.get("tworzacy_zapotrzebowanie_login"));
            przyjecieMap.put("tworzacy_zapotrzebowanie", procesZapotrzebowanContext.get("tworzacy_zapotrzebowanie"));        	

            przyjecieMap.put("t1_opis_pozycji", przyjecieContext.get("t1_opis_pozycji"));
        	przyjecieMap.put("t1_indeks", przyjecieContext.get("t1_indeks"));
        	przyjecieMap.put("t1_jednostka", przyjecieContext.get("t1_jednostka"));
        	przyjecieMap.put("t1_ilosc", przyjecieContext.get("t1_ilosc"));
        	przyjecieMap.put("t1_nr_mpk", przyjecieContext.get("t1_nr_mpk"));
        	przyjecieMap.put("t1_szacunkowa_cena_jednostkowa", przyjecieContext.get("t1_szacunkowa_cena_jednostkowa"));
        	przyjecieMap.put("t1_szacunkowa_wartosc", przyjecieContext.get("t1_szacunkowa_wartosc"));
        	przyjecieMap.put("t1_zapotrzebowanie_dla_login", przyjecieContext.get("t1_zapotrzebowanie_dla_login"));
        	przyjecieMap.put("t1_zapotrzebowanie_dla", przyjecieContext.get("t1_zapotrzebowanie_dla"));
        	przyjecieMap.put("t1_akceptujacy_login", przyjecieContext.get("t1_akceptujacy_login"));
        	przyjecieMap.put("t1_akceptujacy", przyjecieContext.get("t1_akceptujacy"));
        	// The receipt's requisition number takes the order-side column, so when a group spans
        	// several requisitions it holds several numbers joined with ';'.
        	przyjecieMap.put("t1_numer_zapotrzebowania", przyjecieContext.get("t2_numer_zapotrzebowania_sap"));
        	przyjecieMap.put("t1_data_zgloszenia", przyjecieContext.get("t1_data_zgloszenia"));
        	przyjecieMap.put("t1_waluta", przyjecieContext.get("t1_waluta"));
        	// The total is the sum of the estimated line values, not of the order values.
        	przyjecieMap.put("calkowita_wartosc_sap", podliczWartoscTabeli(przyjecieContext.get("t1_szacunkowa_wartosc")));
        	przyjecieMap.put("numer_zamowienia", przyjecieContext.get("numer_zamowienia"));
        	przyjecieMap.put("t2_numer_zapotrzebowania_sap", przyjecieContext.get("t2_numer_zapotrzebowania_sap"));
        	przyjecieMap.put("t2_numer_pozycji_sap", przyjecieContext.get("t2_numer_pozycji_sap"));
        	przyjecieMap.put("t2_numer_linii_zamowienia_sap", przyjecieContext.get("t2_numer_linii_zamowienia_sap"));
        	przyjecieMap.put("t2_status_linii", przyjecieContext.get("t2_status_linii"));
        	przyjecieMap.put("t2_indeks_zamowienia", przyjecieContext.get("t2_indeks_zamowienia"));
        	przyjecieMap.put("t2_jednostka_zamowienia", przyjecieContext.get("t2_jednostka_zamowienia"));
        	przyjecieMap.put("t2_ilosc_zamowienia", przyjecieContext.get("t2_ilosc_zamowienia"));
        	przyjecieMap.put("t2_cena_jednostkowa_sap", przyjecieContext.get("t2_cena_jednostkowa_sap"));
        	przyjecieMap.put("t2_waluta", przyjecieContext.get("t2_waluta"));
        	przyjecieMap.put("t2_dostawca_sap", przyjecieContext.get("t2_dostawca_sap"));
			przyjecieMap.put("t2_nip_dostawcy_sap", przyjecieContext.get("t2_nip_dostawcy_sap"));
			przyjecieMap.put("t2_numer_dostawcy_sap", przyjecieContext.get("t2_numer_dostawcy_sap"));
			// The receipt uses the keys ending in "rozbieznosc", while the accumulating map uses
			// "rozbieznosci", so the names differ on each side.
			przyjecieMap.put("t2_akceptujacy_rozbieznosc_login", przyjecieContext.get("t2_akceptujacy_rozbieznosci_login"));
        	przyjecieMap.put("t2_akceptujacy_rozbieznosc", przyjecieContext.get("t2_akceptujacy_rozbieznosci"));
        	
        	//Numer MPK zamówienia przepisywany z numerów MPK linii zapotrzebowania
        	przyjecieMap.put("t2_numer_mpk_zamowienia", przyjecieContext.get("t1_nr_mpk"));
        	
	        log.debug("t2_numer_zapotrzebowania_sap: " + przyjecieContext.get("t2_numer_zapotrzebowania_sap"));
	        log.debug("t2_numer_pozycji_sap: " + przyjecieContext.get("t2_numer_pozycji_sap"));
	        	    
	        log.debug("Przypisano dane procesu przyjęcia.");
	        
			// Variables are set on the workflow process first. The database copy and the start are
			// attempted only if that succeeds.
			Boolean czyOk = SharkFunctions.SetProcessContext(st, shProcess, przyjecieMap);
			if(czyOk){
				// The same variables are also written to the database tables through DBManagement.
				czyOk = dbm.SaveVariableValuesToDB(st, pack, shProcess, przyjecieMap);
				czyOk = true;
				if(czyOk){
					// Started inside the caller's transaction, so it takes effect together with
					// the commit at the end of stworzPrzyjeciaZamowien.
					shProcess.start(st);
					log.debug("Proces uruchomiony.");
				}
				else
					log.error("Nieudany zapis zmiennych procesu przyjęcia do bazy danych.");
			}
			else
				log.error("Nieudany zapis zmiennych procesu przyjęcia processdata i activitydata.");
		} else {
			log.info("Dla znalezionego, nieprzetworzonego zamówienia, brak linii do przyjęcia (musiały zostać wcześniej przyjęte), dlatego nie tworzy się proces przyjęcia.");
		}

    }
    
	/**
	 * Zliczanie całkowitej wartości procesu przyjęcia na podstawie wartości rozdzielonych separatorem ';'
	 */
	private static Double podliczWartoscTabeli(String wartosci){
		// Sums ';'-separated numbers, for example "10.5;4;0.5" gives 15.0. A non-numeric or empty
		// middle cell makes valueOf throw, and the sum so far is returned. A null input returns
		// 0.0. Trailing empty cells are dropped by split without a limit.
		Double wartosc = new Double(0);
		try{
			String[] tabWartosci = wartosci.split(";");
			
			for(int i=0; i<tabWartosci.length; i++){
				wartosc = wartosc + Double.valueOf(tabWartosci[i]);
			}
		}
		catch(Exception e){
			log.error("Błąd podczas sumowania wartości zamówienia.");
		}

		return wartosc;
	}
    /**
     * Kończenie zadań "Oczekiwanie na potwierdzenie numeru zamówienia" w powiązanych procesach zapotrzebowań, 
     * gdy żadna linia zapotrzebowania nie pasuje do predefiniowanych wzorców statusów dla przekazania do przyjęcia.
     */
	private static void zamknijZakonczoneZapotrzebowania() {
		// For each task returned by the query, writes the decision KONIEC and accepts the task.
		// Each task is handled in its own try, so one failure does not stop the others.
		log.debug("***** CheckPurchaseOrderStatus *****");
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
    	
        // Selects tasks with this name, in one of the two listed states, whose process has an
        // index row with a status outside the two receipt-related values and none with either
        // value. Processes that have a pm_activity_status row of type 255 are excluded.
        String sQuery = "SELECT Id as activityId, processId FROM activities WHERE name='Oczekiwanie na potwierdzenie numeru zamówienia' AND state IN ('1000001','1000003')" +
        		" AND ProcessId IN (SELECT DISTINCT processId FROM pm_idx_agri_zapot WHERE t1_status_linii NOT IN ('Zaakceptowana','Oczekiwanie na przyjęcie'))" +
        		" AND ProcessId NOT IN (SELECT DISTINCT processId FROM pm_idx_agri_zapot WHERE t1_status_linii IN ('Zaakceptowana','Oczekiwanie na przyjęcie'))" +
        		" AND ProcessId NOT IN (SELECT process_id FROM pm_activity_status WHERE status_type = 255)";
        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("activityId", StandardBasicTypes.STRING);
        builder.addScalar("processId", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
        builder.setParameters(hmWhereCondition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        log.debug("listOfMaps.size = " + listOfMaps.size());

        for(Map<String, Object> mapOfData:listOfMaps){
        	String processId = (String)(mapOfData.get("processId"));
            String activityId = (String)(mapOfData.get("activityId"));
            
            log.debug("ProcessId: ".concat(processId).concat("; ActivityId: ").concat(activityId));

            try {
				// A null activity or context is only logged, and the next task is handled.
				Activity activity = activityService.getActivity(processId, activityId, new String[0]);
				
				if(activity != null){
            		Map<String, Object> mapa = activityService.getActivityContext(processId, activityId);
            		
	            	if(mapa != null) {
	            		//Dla procesu zapotrzebowan ustawiana decyzja wymagana (aby przekierować proces do dalszych kroków)
	            		mapa.put("dzialanie", "KONIEC");
	        			// The decision goes into both the process and the activity context before
	        			// acceptance, so the workflow reads it when the task completes.
	        			processService.setProcessContext(processId, mapa);
	        			activityService.setActivityContext(processId, activityId, mapa);
	        
	        			log.debug("Zadanie: processid: " + activity.getProcessId() + ", activityid: " + activity.getActivityId() + ", state: " + activity.getState());
	        					
	        			// Only tasks that are not started or running are accepted. Any other state
	        			// keeps the stored decision without acceptance.
	        			if(activity.getState().equals(ActivityState.NOT_STARTED) || 
	        					activity.getState().equals(ActivityState.RUNNING))
	        			{
	        				log.debug("Akceptowanie zadania");
							// As in zapiszZmianyWZapotrzebowaniu, the task is accepted under the
							// configured user with ownership ignored.
							AcceptationDefinition ad = new AcceptationDefinition(processId, activityId, USERNAME, "");
							ad.setIgnoreOwnerShip(true);
        					activityService.acceptActivity(ad);
	        			}
	        			log.debug("Zakonczono zadanie oczekiwania.");
	            	} else {
	            		log.error("Mapa zadania to null.");
	            	}
            	} else {
            		log.error("WfActivity lub WfProcess to null.");
            	}
            } catch(Exception e) {
            	// The exception is logged without its message or stack, and the loop moves on to
            	// the next task.
            	log.error("Błąd pobierania zadania lub procesu");
            }
        }
	}

	/**
	 * Anulowanie przyjęcia zamówienia w sytuacji, gdy jego linie zostały zamknięte.
	 * Oznaczanie odpowiadających linii w procesach zapotrzebowań jako zamkniętych.
	 */
	private static Boolean zamknijZakonczoneZamowienia(){
		// Aborts receipt processes whose order lines are marked closed, then marks the same lines
		// "Zamknięta" in every open requisition process that holds them. All of this happens in
		// one Shark transaction.
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
		DBManagement dbm = new DBManagement();
		// The package of the requisition process definition, needed when the changed requisition
		// variables are written to the database.
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId("agri_zapot");
		
		Boolean answer = true;
		Boolean czyCommitOk = false;
		SharkTransaction st = null;

        // Selects running receipt processes (process State in the two listed codes) that have an
        // order row matched by order number and line number with zamkniete set. DISTINCT gives one
        // row per process and order number.
        String sQuery = "select distinct pm_idx_agri_przyj.processId, nr_zamowienia from pm_idx_agri_przyj LEFT JOIN pm_cust_zamowienia ON pm_idx_agri_przyj.numer_zamowienia " +
        		"= pm_cust_zamowienia.nr_zamowienia AND t2_numer_linii_zamowienia_sap = nr_pozycji LEFT JOIN Processes on pm_idx_agri_przyj.processId = Processes.Id " +
        		"WHERE nr_zamowienia IS NOT NULL AND State IN ('1000000','1000002') AND zamkniete IS NOT NULL " +
        		"ORDER BY pm_idx_agri_przyj.processId";
        
        List<Map<String, Object>> listOfMaps = null;
        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("processId", StandardBasicTypes.STRING);
        builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
        builder.setParameters(hmWhereCondition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        // The query runs before the try, so an exception from find leaves this method without
        // being logged here and without a transaction.
        listOfMaps = finder.find(builder);

        try{
        	
        	// Every abort and context change below belongs to this single transaction, which is
        	// committed in the finally block.
        	st = P0039Tools.setSharkTransaction();
            
        	for(Map<String, Object> mapOfData:listOfMaps) {
        		String processId = (String) mapOfData.get("processId");
				String nr_zamowienia = (String) mapOfData.get("nr_zamowienia");
                
                //anulowanie procesu przyjęcia gdy wszystkie linie zostały zamknięte
				log.debug("Anulowanie przyjęcia dla procesu ".concat(processId).concat(" w związku z zamknięciem zamówienia ").concat(nr_zamowienia));
				// A process that cannot be loaded is skipped. Its requisitions are not updated.
				WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
				
				if(wfProcess == null)
				{
					log.info("Process jest null, następna pętla.");
					continue;
				}
				
				Map<String,Object> processContext = wfProcess.process_context(st);
				
				// Parallel ';'-joined columns: cell i of each names the requisition and line of
				// the receipt's line i.
				String zapotrzebowania = (String) processContext.get("t2_numer_zapotrzebowania_sap");	
				String linieZapotrzebowan = (String) processContext.get("t2_numer_pozycji_sap");				
                
                // Only activities that are running or not started are fetched, because only those
                // can be aborted.
                WfActivity[] activities = SharkFunctions.getWfActivities(processId, new String[]{
                "open.running", "open.not_running.not_started"
                });
                
				// With no open activity the receipt is neither aborted nor reflected in the
				// requisitions.
				if(activities == null || activities.length == 0)
				{
					log.info("Brak activities, następna pętla.");
					continue;
				}

				for(WfActivity activity:activities) {
				    Map<String, Object> activityContext = activity.process_context(st);
				    // The activity id is read from the activity's context map rather than from the
				    // activity object.
				    String activityId = (String) activityContext.get("ActivityId");
		        
		            // Only activities whose id contains "przyjecie" or "blad" get a comment and
		            // are aborted. Any other open activity is left to the process abort below.
		            if(activityId.indexOf("przyjecie") >= 0 || activityId.indexOf("blad") >= 0){
		            	log.debug("Znaleziono zadanie do do anulowania: ".concat(activityId));		            		            	
		            	String komunikat = "Zamówienie nr ".concat(nr_zamowienia).concat(" zostało zamknięte w SAP.");
                        
						Date dDate = new Date();
						// The comment timestamp is in milliseconds since the epoch.
						Long lTime = dDate.getTime();
						// The comment is recorded under the "admin" user with the order number in
						// its text, so the task history shows why the receipt ended.
						CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", komunikat, lTime);
						CommentDAO.addComment(ctComment);
						activity.abort(st);
		            }
				}
				// The whole receipt process is aborted whether or not any activity matched the
				// filter above.
				wfProcess.abort(st);
				log.debug("Proces przyjęcia został przetworzony.");
				
				// Groups the receipt's lines by requisition number, so each requisition is looked
				// up once.
				Map<String, ArrayList<String>> daneZapotrzebowan = distinctZapotrzebowanieAndLinia(zapotrzebowania, linieZapotrzebowan);
				
			    Iterator<Map.Entry<String, ArrayList<String>>> iter = daneZapotrzebowan.entrySet().iterator();
			    while (iter.hasNext()) {
			        String nr_zapotrzebowania = iter.next().getKey();
			        ArrayList<String> linie = daneZapotrzebowan.get(nr_zapotrzebowania);
			        
					// Finds requisition processes with an activity in one of the two listed states
					// for this number, bound through the named parameter below.
					sQuery = "select distinct pm_idx_agri_zapot.processId from pm_idx_agri_zapot "
							+ "left join Activities on pm_idx_agri_zapot.processId = Activities.ProcessId "					
							+ "where Activities.Id IS NOT NULL AND State IN ('1000001','1000003') AND nr_zapotrzebowania_sap = :nr_zapotrzebowania";		        

					builder = new SQLBuilder(sQuery);
					builder.addScalar("processId", StandardBasicTypes.STRING);
					Map<String, Object> hmWhereCondition1 = new HashMap<String, Object>();		
					hmWhereCondition1.put("nr_zapotrzebowania", nr_zapotrzebowania);

					builder.setParameters(hmWhereCondition1);
					SQLFinder finder1 = FinderFactory.getSQLFinder();
					List<Map<String, Object>> listOfPurchases = finder1.find(builder);
				        
					for(Map<String, Object> dataOfPurchase:listOfPurchases) {
						String zapotrzebowaniaProcId = (String) dataOfPurchase.get("processId");
						log.debug("Oznaczanie linii zapotrzebowania ".concat(nr_zapotrzebowania).concat(" w procesie").concat(zapotrzebowaniaProcId).concat(" jako zamkniętych."));
        				log.debug("Linie do oznaczenia to: ".concat(linie.toString()));
        				// Each requisition process is loaded through the same transaction, so its
        				// context change commits together with the receipt abort.
        				WfProcess zapotProces = SharkFunctions.getWfProcess(st, zapotrzebowaniaProcId);
        				
        				if(zapotProces == null)
        				{
        					log.info("Proces zapotrzebowań to null, następna pętla.");
        					continue;
        				}        				
        				
        				// A requisition with no open activities is skipped, and its status column
        				// is not updated.
        				List<Activity> zapotActivities = P0039Tools.pobierzOtwarteProcesy(zapotrzebowaniaProcId);
						if(zapotActivities == null || zapotActivities.isEmpty())
						{
							log.info("Brak activities dla zapotrzebowania, następna pętla.");
							continue;
						}
        				
						Map<String,Object> zapotProcContext = zapotProces.process_context(st);			
						// Marks the receipt's lines of this requisition "Zamknięta" in a copy of
						// the status column taken from the Shark process context.
						String kolumnaStatusow = przygotowanieKolumnyStatusow(zapotProcContext, linie);
						
				        Map<String, Object> activityMap;
				        
		        		for(Activity activity:zapotActivities) {
		        			String zapotOtwarteProcId = activity.getProcessId();
	        				String zapotOtwarteActId = activity.getActivityId();
	        				
	        				log.debug("Zadanie, w którym zostanie dokonana zmiana: ".concat(zapotOtwarteActId));
				        	
	        				log.debug("processId: " + zapotOtwarteProcId + ", activityId: " + zapotOtwarteActId);
				        	
				        	activityMap = activityService.getActivityContext(zapotOtwarteProcId, zapotOtwarteActId);				        	
				        	// The new column goes into every open activity and, through the
				        	// activity map, into the process context.
				        	activityMap.put("t1_status_linii", kolumnaStatusow);
				        	
				            activityService.setActivityContext(zapotOtwarteProcId, zapotOtwarteActId, activityMap);
				            processService.setProcessContext(zapotOtwarteProcId, activityMap);		        	
				        }
		        		              
		        		zapotProcContext.put("t1_status_linii", kolumnaStatusow);		        		
		        		
		        		// The context read from the Shark process is set again inside the
		        		// transaction and also written to the database tables.
		        		zapotProces.set_process_context(st, zapotProcContext);
		        		dbm.SaveVariableValuesToDB(st, pack, zapotProces, zapotProcContext);  
					}
				}
		    }
        }
        catch (Exception e){
        	// Any exception stops all remaining receipts, but the finally block still commits the
        	// changes made before it. The result becomes false only when the commit fails.
        	log.error("Wystąpił błąd podczas przetwarzania zamówień zamkniętych.");
        	log.error(e.getMessage(), e);
        }
        finally{
           	if(st != null){
           		// A failed commit is the only condition that makes this stage report failure.
           		czyCommitOk = P0039Tools.commitSharkTransaction(st);
           		if(czyCommitOk == false)
					answer = false;
           	}
        }

        return answer;
	}

	/**
	 * Przygotowanie kolumny statusów z oznaczeniem podanych linii jako zamkniętych.
	 */
	private static String przygotowanieKolumnyStatusow(Map<String,Object> context, ArrayList<String> linie){
        // For example, t1_numer_pozycji "10;20;30" with statuses "A;B;C" and linie [20] gives
        // "A;Zamknięta;C". A line number not found in the process is ignored.
        String[] linieProcesu = ((String)context.get("t1_numer_pozycji")).split(";", -1);
        String[] statusy = ((String) context.get("t1_status_linii")).split(";", -1);

        for(String linia:linie){
            for(int i = 0; i < linieProcesu.length; i++){
                if(linieProcesu[i].compareTo(linia) == 0){
                	statusy[i] = "Zamknięta";
                	break;
                }
            }
        }

    	// Rejoins the statuses with ';', keeping positions so the result stays parallel to
    	// t1_numer_pozycji.
    	String kolumnaStatusy = "";
        for(int i = 0; i < statusy.length; i++){
        	if(i==0)
        		kolumnaStatusy = statusy[i];
        	else
        		kolumnaStatusy = kolumnaStatusy.concat(";").concat(statusy[i]);
        }
        
        log.debug("Statusy linii po przetworzeniu: ".concat(kolumnaStatusy));
		
		return kolumnaStatusy;
	}
	
	/**
	 * Usuwanie powtarzających się grup - nr zapotrzebowania oraz linii
	 */
	private static Map<String, ArrayList<String>> distinctZapotrzebowanieAndLinia(String zapotrzebowania, String linieZapotrzebowan){
	    // Builds a map from requisition number to its distinct line numbers, for example
	    // "Z1;Z1;Z2" with "10;20;10" gives Z1 to [10, 20] and Z2 to [10]. Repeated pairs are kept
	    // once. HashMap iteration gives no defined order of requisitions.
	    Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
	    
	    String[] tablicaZapotrzebowania = zapotrzebowania.split(";", -1);
	    String[] tablicaLinie = linieZapotrzebowan.split(";", -1);
	    
	    for(int i = 0; i < tablicaZapotrzebowania.length; i++){
	    	// The first time a number appears it gets an empty list, so the add below always has a
	    	// list to add to.
	    	if(!map.containsKey(tablicaZapotrzebowania[i])){
				map.put(tablicaZapotrzebowania[i], new ArrayList<String>());
			}
			ArrayList<String> listaLinii = map.get(tablicaZapotrzebowania[i]);
			if(!listaLinii.contains(tablicaLinie[i])){
				listaLinii.add(tablicaLinie[i]);
				map.put(tablicaZapotrzebowania[i], listaLinii);
			}
	    }
	    return map;
	}

}
