/*
 * Runs as an automatic workflow step that closes a contract process. It reads contract data from
 * the activity context. For an annex ("Aneks") that changes the validity date, it first updates
 * the archived "Umowy podpisane" documents of the original contract and resets that contract's
 * status row in pm_cust_wypowiedzenie_umowy. In every successful case it then inserts a row for
 * the current contract into the same table and writes status_procesu = "Zarchiwizowana" back to
 * both the activity and the process context. Both database helpers take a fresh connection from
 * the same JNDI data source and report failure by returning false instead of throwing.
 */
package com.talrarex.util.extension.P0039.umowy;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039EndProcess {
	public static Logger log = Logger.getLogger(P0039EndProcess.class);
	
	/**
	 * Each AppParameter carries its value in the_value. The casts below run before the try block,
	 * so a non-String value there escapes without an error comment being added to the process.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception{
		log.trace("*************** pudla.P0039InitData ********");
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;	
		String sError = null;
		try {
			ActivityService as = ServiceFactory.getActivityService();
			ProcessService ps = ServiceFactory.getProcessService();
			Map<String, Object> processContextMap = as.getActivityContext(sProcessId, sActivityId);
					
			// pobieram dane umowy
			String sIdUmowy 						= (String)processContextMap.get("id_umowy");
			// Every context value is cast to String. A value of another type throws
			// ClassCastException, which the catch block below records and rethrows.
			String sTypUmowy						= (String)processContextMap.get("typ_umowy");
			String sNrUmowy 						= (String)processContextMap.get("nr_umowy");
			String sDocIds							= (String)processContextMap.get("DocIds");
			String sIdUmowyOryginal					= (String)processContextMap.get("id_umowy_oryginal");
			String sZmianaDatyObowiazywania			= (String)processContextMap.get("zmiana_daty_obowiazywania");
			
			// pobieram dane do wypowiedzenia umowy
			String sOkresWypowiedzenia				= (String)processContextMap.get("okres_wypowiedzenia");
			Object obj = processContextMap.get("okres_wypowiedzenia_liczba");
			// String.valueOf accepts any type, so an Integer 3 becomes "3", and a missing entry
			// becomes the text "null".
			String sOkresWypowiedzeniaLiczba  		= String.valueOf(obj);
			
			log.debug("Typ umowy " + sTypUmowy + ", NrUmowy " + sNrUmowy + ", DocIds " + sDocIds);
			
			String sDataObowiazywaniaDo 			= (String)processContextMap.get("data_obowiazywania_do");
			String sSposobZamknieciaUmowy 			= (String)processContextMap.get("sposob_zamkniecia_umowy");
				
			log.debug("dane o umowie: " + sDataObowiazywaniaDo
					+ ", sposob zamkniecia: " + sSposobZamknieciaUmowy);
			
			log.debug(sDataObowiazywaniaDo);
				
			// compareToIgnoreCase(...) == 0 is case-insensitive equality, so "aneks" also matches.
			// Because of short-circuiting, zmiana_daty_obowiazywania is read only for annexes. A
			// null typ_umowy throws NullPointerException into the catch block.
			if(sTypUmowy.compareToIgnoreCase("Aneks") == 0 &&
			   sZmianaDatyObowiazywania.compareToIgnoreCase("TAK") == 0){				
				HashMap<String,String>searchVarIndecies = new HashMap<String,String>();
				HashMap<String,String>newValuesIndecies = new HashMap<String,String>();
				
				// Archived documents are found by the original contract's id, not by the annex's
				// own id_umowy.
				searchVarIndecies.put("Id Umowy", sIdUmowyOryginal);
				newValuesIndecies.put("Data obowiązywania do", sDataObowiazywaniaDo);
				newValuesIndecies.put("Status umowy", "Aktywny");
				newValuesIndecies.put("Sposób zamknięcia umowy", sSposobZamknieciaUmowy);
				
				log.debug("Uaktualniam dane o umowie (dane w archiwum ): ".concat(sNrUmowy));
				
				// Updates every found document of the class with the three new index values, which
				// reactivates it with the annex's end date.
				UpdateDocumentVariable("Umowy podpisane", searchVarIndecies, newValuesIndecies);
				
				// zmieniam status zamknięcia umowy w tabeli wypowiedzenia umowy
				zmienStatusZamknieciaUmowy(sIdUmowyOryginal);

			}
			
			// wstawiam dane o umowie do tabeli wypowiedzenia umowy
			log.debug("wstawiam dane o umowie do tabeli wypowiedzenia umowy");
			// Inserts the current contract's own id. A false result becomes an exception, so the
			// process status is not set to archived.
			if(!wstawDoTabeliWypowiedzeniaUmowy(sIdUmowy, sDataObowiazywaniaDo, 
											sOkresWypowiedzenia, sOkresWypowiedzeniaLiczba))
				throw new Exception("Nie udało się zapisać danych o umowie w tabeli wypowiedzenia umowy: " + sIdUmowy);
						
			// zmieniam status na "Zarchiwizowana"
			log.debug("ustawiam status procesu na zarchiwizowana");
			// The same map is written to both the activity and the process context, so they end up
			// with identical variables.
			processContextMap.put("status_procesu", "Zarchiwizowana");
			as.setActivityContext(sProcessId, sActivityId, processContextMap);
			ps.setProcessContext(sProcessId, processContextMap);
			log.debug("status procesu zmieniony");
		}catch (Exception e) {
			// Appending e uses its toString(), so the exception class name appears in the stored
			// comment.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"
					+ e;
			log.error(e.getMessage(), e);
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			// Rethrows after recording the comment, so the workflow engine still sees the step as
			// failed.
			throw e;
		}
		log.trace("***************  finished ********");
	}
	
	/**
	 * Resolves the document class by name, then turns each search name into that class's
	 * IndexTable. Names the class does not define are silently skipped. It searches with the
	 * resolved criteria and writes newValues into each document found. Exceptions are passed on
	 * unchanged.
	 */
	public static void UpdateDocumentVariable (String docName, HashMap<String,String>searchVar, 
			HashMap<String,String> newValues)throws Exception{
		DBManagement dbm = new DBManagement();
		try{
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();		
			DocumentClass oDocTemp = documentClassService.getDocumentClass(docName, new String[0]);
			// A class name that is not found leaves oDocTemp without a usable id. Any resulting
			// exception propagates to the caller.
			String sDocClassId = oDocTemp.getId().toString();
	
			log.debug("Id klasy dokumentu: " + sDocClassId);
			
			// wczytanie do hashmapy indeksow do wyszukiwania 
			HashMap<IndexTable,String> hmSearchIndecies = new HashMap<IndexTable,String>();
			Object[] keys = searchVar.keySet().toArray();
			for(int i=0;i<keys.length;i++)
			{
				String key = keys[i].toString();
				IndexTable searchIndex1 = dbm.getIndexByNameInDocClass(sDocClassId,key);
				if(searchIndex1 != null)
				{
					log.debug( "hmSearchIndecies: key = ".concat(key)
							.concat(", value = ").concat(searchVar.get(key)));
					hmSearchIndecies.put(searchIndex1, searchVar.get(key));
				}
			}
			
			// Without at least one resolved search index, no search is run and no document
			// changes.
			if(hmSearchIndecies.size() > 0)
			{
				ArrayList<DocumentData> alDocuments =  DBManagement.SearchDocClass(hmSearchIndecies, sDocClassId, "", "", "", 0, 0, 0, 0,  0L);
				
				log.debug("Znaleziono ".concat(String.valueOf(alDocuments.size())).concat(" dokumentow"));
				for(int i=0;i<alDocuments.size();i++)
				{
					DocumentData searchedDocument = (DocumentData) alDocuments.get(i);
					HashMap<String,Object> hmIndecies = new HashMap<String,Object>();
					
					Object[] keys2 = newValues.keySet().toArray();
					for(int j=0;j<keys2.length;j++)
					{
						String key = keys2[j].toString();
						
						IndexTable idx = dbm.getIndexByNameInDocClass(sDocClassId, key);
						if(idx != null)
						{
							// The update map is keyed by the index id as text, not by the index
							// name given in newValues.
							String sIds = String.valueOf(idx.getId());
							hmIndecies.put(sIds, newValues.get(key));
						}
					}

					// This counts requested names, not resolved ones. If none of the names exist
					// in the class, UpdateIndeciesToDB is still called with an empty map.
					if(keys2.length > 0)
					{
						DBManagement.UpdateIndeciesToDB(hmIndecies, sDocClassId, String.valueOf(searchedDocument.getLDocumentId()));
						log.debug("Zaktualizowano dokument w archiwum");
					}
				}
			
				log.debug("Nie znaleziono dokumentow");
			}
			else
				log.debug("Brak indeksow do wyszukania");
				
		}catch (Exception e) {
			throw e;
        }
	}
	
	/**
	 * Exercises UpdateDocumentVariable with fixed values and prints any exception instead of
	 * throwing it.
	 */
	public static void test(){
		HashMap<String,String>searchVarIndecies = new HashMap<String,String>();
		HashMap<String,String>newValuesIndecies = new HashMap<String,String>();
		
		searchVarIndecies.put("Id Umowy", "UA0000033-11");
		newValuesIndecies.put("Data obowiązywania do",  "2011-11-11");
		
			
		try{
			UpdateDocumentVariable("Umowy podpisane", searchVarIndecies, newValuesIndecies);
		}catch (Exception e){
			e.printStackTrace();
		}		
	}
	

	
	/**
	 * Metoda wstawia dane do tabeli wypowiedzenia umowy
	 * @param sIdUmowy
	 * @param sDataDo
	 * @param sOkres
	 * @param sLiczba
	 * @return java.lang.Boolean
	 */
	private static Boolean wstawDoTabeliWypowiedzeniaUmowy(String sIdUmowy, 
			String sDataDo, String sOkres, String sLiczba){
		// Starts as true and turns false only when an exception is caught.
		Boolean answer = true;
		Connection conn = null;
		try
		{					
			//Polaczenie z baza danych
			InitialContext initialContext = new InitialContext();
			// Both helpers use this JNDI name, so they write to the same database the workflow
			// resource points at.
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
	               
			//Zapis danych
			String sInsertQuery = "insert into pm_cust_wypowiedzenie_umowy "
					  .concat("(id_umowy, data_do, wypowiedzenie_okres, wypowiedzenie_liczba, status) ")
					  .concat("values (?, ?, ?, ?, '')"); // puste pole "status"
			PreparedStatement stat = conn.prepareStatement(sInsertQuery);
			// The String arguments go through String.valueOf(Object), so a null id is stored as
			// the four-letter text "null" rather than SQL NULL.
			stat.setString(1, String.valueOf(sIdUmowy));
			stat.setString(2, String.valueOf(sDataDo));
			stat.setString(3, String.valueOf(sOkres));
			stat.setString(4, String.valueOf(sLiczba));
			log.debug(sInsertQuery);
			stat.executeUpdate();
			log.debug("Insert query executed");
		}
		catch (Exception e)
		{
			// The error is logged and swallowed here. execute turns a false result into an
			// exception.
			answer = false;
			log.error(e.getMessage(), e);
		}
		finally{
			try {
				// The connection is closed in every case. A failure while closing is only logged
				// and does not change the result.
				if(conn != null)
					conn.close();
			} catch (Exception e){
				log.error(e.getMessage(), e);
			}
		}
		return answer;
	}
	
	/**
	 * Metoda zmienia status zamknięcia umowy na pusty w tabeli wypowiedzenia umowy
	 * @param sIdUmowy
	 * @return boolean
	 */
	private static boolean zmienStatusZamknieciaUmowy(String sIdUmowy){
		// Clears status on every row with this id_umowy. If no row matches, executeUpdate changes
		// nothing and true is still returned.
		Boolean answer = true;
		Connection conn = null;
		try
		{					
			//Polaczenie z baza danych
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
	               
			//Aktualizacja danych
			String sUpdateQuery = "update pm_cust_wypowiedzenie_umowy "
					  .concat("set status = '' ").concat("where id_umowy = ?"); 
					  // puste pole "status"
			PreparedStatement stat = conn.prepareStatement(sUpdateQuery);
			stat.setString(1, String.valueOf(sIdUmowy));
			
			log.debug(sUpdateQuery);
			stat.executeUpdate();
			log.debug("Update query executed");
		}
		catch (Exception e)
		{
			// Any lookup, connection or SQL error gives false. The exception is only logged.
			answer = false;
			log.error(e.getMessage(), e);
		}
		finally{
			try {
				if(conn != null)
					conn.close();
			} catch (Exception e){
				log.error(e.getMessage(), e);
			}
		}
		return answer;
	}
}
