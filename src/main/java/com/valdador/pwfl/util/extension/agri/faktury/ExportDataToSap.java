/*
 * Runs as an automated workflow step that exports an invoice through Faktury.Faktura and routes
 * the process from the result. It also provides the order-existence checks that ExportChangesToSap
 * reuses. execute validates the orders in t1_nr_zamowienia with sprawdzZamowienia, which queries
 * each order through sprawdzZamowienie, before sendToSAP may run. It then copies the invoice
 * number and fiscal year from the SAPInterfaceObjectF into the context, sets dzialanie from the
 * status, invoice type and chosen process, and saves the context to the activity and the process.
 * Failures are logged, added as a comment and rethrown with a fixed message.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.Faktury;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectF;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class ExportDataToSap{
	private static Logger log = Logger.getLogger(ExportDataToSap.class);	
	
	public static void execute(AppParameter trans, AppParameter processId,AppParameter activityId) throws Exception
	{
		log.debug("*************** agri.faktury.ExportDataToSap ********");
		
		final String sProcessId = (String)processId.the_value;
		final String sActivityId = (String)activityId.the_value;
		String sError = null;
		try
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = (Map)activityService.getActivityContext(sProcessId, sActivityId);			
			P0039Tools.usunPusteZamowienia(activityContextMap);
				
			Boolean czyEksportUdany = true;
			
			//exportuje zadanie do SAPa
			SAPInterfaceObjectF sapInterfaceObject = new SAPInterfaceObjectF();
			String sZamowienieDoSprawdzenia = (String)activityContextMap.get("t1_nr_zamowienia");
			
			// An empty order field counts as valid. A non-empty one leads to sending only when
			// every listed order is found; a null value throws and ends in the catch block.
			if(sZamowienieDoSprawdzenia.equals("") || sprawdzZamowienia(sZamowienieDoSprawdzenia)){
				log.debug("Uruchamiam wysylanie danych do SAP");
				sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
			}
			else{
				czyEksportUdany = false;
				log.debug("nie uruchamiam wysylania do sap - brak poprawnego zamowienia");
				sError = "Dokument nie został wysłany do SAP - nieprawidłowy numer zamówienia ";
			}							
			if(sapInterfaceObject != null)
			{
				String sStatusEksportu = sapInterfaceObject.getsStatus();
				// A message from the failed order check wins. Otherwise the interface object's
				// comments, joined with <BR>, are added as a comment after the context is saved.
				sError = sError != null ? sError : sapInterfaceObject.showComments("<BR>");
				if(sStatusEksportu.equalsIgnoreCase("ERROR"))
					czyEksportUdany = false;
			}
			// Both values are stored whatever the outcome, so a failed or skipped export still
			// writes whatever the interface object holds.
			activityContextMap.put("nr_faktury_sap", sapInterfaceObject.getNrFaktury());
			activityContextMap.put("rok_fiskalny", sapInterfaceObject.getRokFiskalny());
			if(czyEksportUdany)
			{
				log.debug("Nr faktury: " + sapInterfaceObject.getNrFaktury());
				log.debug("Rok fiskalny: " + sapInterfaceObject.getRokFiskalny());
				
				String sTypFaktury = (String)activityContextMap.get("typ_faktury");
				String sWyborProcesu = (String)activityContextMap.get("wybor_procesu");
				
				log.debug("sprawdzam typ faktury: " + sTypFaktury);
				// A wybor_procesu of Wniosek o zapłacenie zaliczki or a typ_faktury of proforma,
				// both compared ignoring case, gives Zakończenie procesu. Other successful exports
				// get Oczekiwanie na potwierdzenie ksiegowania. wybor_procesu is always read;
				// typ_faktury is read only when the first test fails.
				if(sWyborProcesu.equalsIgnoreCase("Wniosek o zapłacenie zaliczki") || sTypFaktury.equalsIgnoreCase("proforma"))
				{
					log.debug("jest to proforma lub wniosek o zaliczke wiec konczymy proces");
					activityContextMap.put("dzialanie", "Zakończenie procesu");
				}
				else{		
					log.debug("faktura bedzie oczekiwac na zaksiegowanie");
					activityContextMap.put("dzialanie", "Oczekiwanie na potwierdzenie ksiegowania");
				}
			}
			else
			{
				activityContextMap.put("dzialanie", "Obsługa błędu");
			}
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			log.debug("Działanie: ".concat((String)activityContextMap.get("dzialanie")));
			if(sError != null)
				P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId, sError);
		}
		catch(Exception e)
		{
			// The original exception is only logged. The caller gets a new Exception with a fixed
			// message after the comment and P0039Tools.pobierzIZapiszMape.
			log.error(e.getMessage(),e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId, sError);  
            P0039Tools.pobierzIZapiszMape(sProcessId,sActivityId);
            throw new Exception("Blad podczas eksportu danych do SAP (faktury)");
		}
		log.debug("*************** agri.faktury.ExportDataToSap finished ********");
	}
	
	/**
	 * Calls Faktury.Faktura only when dzialanie is non-empty. execute passes the process id as
	 * sBatchid and the activity id as processid.
	 */
	private static void sendToSAP(SAPInterfaceObjectF sapInterfaceObject,String sBatchid,String processid, Map<String, Object> processContextMap) throws Exception
	{
		log.trace("******************* sendToSAP ***********************");
		
		String sDzialanie = (String)processContextMap.get("dzialanie");
		log.debug("sDzialanie: " + sDzialanie);		
		if(sDzialanie != null && !sDzialanie.equals(""))
			Faktury.Faktura(sapInterfaceObject, processContextMap, sBatchid, processid, true);			
	}
	
	/**
	 * Splits the field on semicolons and stops at the first order that sprawdzZamowienie cannot
	 * find. For example, A1;B2 with only A1 stored makes two queries and returns false. An empty
	 * string returns true without any query. String.split drops trailing empty parts, so A1;
	 * checks only A1.
	 */
	public static boolean sprawdzZamowienia(String sNrZamowienia){
		boolean bResult = true;
		log.debug("Sprawdzane zamowienia: ".concat(sNrZamowienia));
		if(sNrZamowienia != null && !sNrZamowienia.equals("")){
			String[] sZamTab = sNrZamowienia.split(";");
			for(int i=0; i<sZamTab.length;i++){
				if(!sprawdzZamowienie(sZamTab[i])){
					bResult = false;
					break;
				}
			}
		}
		return bResult;
	}
	/**
	 * Returns true when the distinct select over pm_cust_zamowienia yields at least one row for
	 * exactly the number given. The number is bound to :zamowienie through the parameter map. Only
	 * the size check sits inside the try, so errors from building or running the query reach the
	 * caller.
	 */
	public static boolean sprawdzZamowienie(String sNrZamowienia){
		boolean bResult = false;
		//sprawdza czy dane zamowienie istnieje w bazie danych
		String sQuery = "select distinct nr_zamowienia from pm_cust_zamowienia where nr_zamowienia = :zamowienie";
		SQLBuilder builder = new SQLBuilder( sQuery );
	    builder.setQuery(sQuery);
	    builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);	    
	    Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put( "zamowienie", sNrZamowienia );
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		try {
			if(listOfMaps.size()!=0){
				log.debug("zamowienie istnieje w bazie danych ".concat(sNrZamowienia));
				bResult = true;
			}
			else{
				log.debug("Brak zamowienia w bazie danych");
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return bResult;
	}
}
