/*
 * Runs as an automated workflow step that passes invoice changes to FakturyRozbiezne.Faktura and
 * uses the outcome to choose the next routing value. execute loads the activity context and checks
 * the orders listed under t1_nr_zamowienia with ExportDataToSap.sprawdzZamowienia. Only after that
 * check may sendToSAP run. The status and comments left on the SAPInterfaceObjectR then set the
 * new dzialanie value, and the context is written back to both the activity and the process. Any
 * exception is logged, added as a comment through P0039Tools.dodajKomentarzDzisiaj and rethrown
 * with a fixed message.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.FakturyRozbiezne;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectR;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ExportChangesToSap{
	private static Logger log = Logger.getLogger(ExportChangesToSap.class);
	
	public static void execute(AppParameter trans, AppParameter processId,AppParameter activityId) throws Exception
	{
		log.debug("*************** agri.faktury.ExportChangesToSap ********");
		
		final String sProcessId = (String)processId.the_value;
		final String sActivityId = (String)activityId.the_value;
		String sError = null;
		try
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = (Map)activityService.getActivityContext(sProcessId, sActivityId);			
			// Runs before the order number is read, so the check below sees the context as
			// P0039Tools.usunPusteZamowienia leaves it.
			P0039Tools.usunPusteZamowienia(activityContextMap);
				
			Boolean czyEksportUdany = true;
			log.debug("Uruchamiam wysylanie danych do SAP");
			// Eksport zmian faktury		
			SAPInterfaceObjectR sapInterfaceObject = new SAPInterfaceObjectR();
			// This key must hold a string. An empty value skips the order check and sends
			// directly. A null value raises an exception that ends in the catch block.
			String sZamowienieDoSprawdzenia = (String)activityContextMap.get("t1_nr_zamowienia");
			
			// Uruchomienie eksportu danych tylko dla poprawnych zamowien
			if(sZamowienieDoSprawdzenia.equals("") || ExportDataToSap.sprawdzZamowienia(sZamowienieDoSprawdzenia)){
				sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
				log.debug("Wysylanie danych do SAP zakonczone");
			}
			else{
				czyEksportUdany = false;
				log.debug("nie uruchamiam wysylania do sap - brak poprawnego zamowienia");
				sError = "Dokument nie został wysłany do SAP - nieprawidłowy numer zamówienia ";
			}				
			
			if(sapInterfaceObject != null)
			{
				String sStatusEksportu = sapInterfaceObject.getsStatus();		
				log.debug("Sprawdzam status wyslania zadania");
				// A message set by the failed order check takes priority. Otherwise the interface
				// object's comments, joined with <BR>, become the text added as a comment at the
				// end.
				sError = sError != null ? sError : sapInterfaceObject.showComments("<BR>");
				// The comparison ignores case, so ERROR in any letter case marks the export as
				// failed.
				if(sStatusEksportu.equalsIgnoreCase("ERROR"))
				{
					czyEksportUdany = false;
					log.debug("Eksport zakonczony niepowodzeniem");
				}
			}
			log.debug("Na podstawie statusu kieruje dzialanie do kolejnego etapu");
			log.debug("czyEksportUdany: " + czyEksportUdany);
			// On success, a USUNIECIE action is kept as is and every other action becomes
			// OCZEKIWANIE. A failure from either the order check or the status sets OBSLUGA BLEDU.
			if(czyEksportUdany != null && czyEksportUdany)
			{
				String sDzialanie = (String)activityContextMap.get("dzialanie");
				log.debug("Sprawdzam jakie dzialanie zostalo wykonane: " + sDzialanie);
				if(sDzialanie.equalsIgnoreCase("USUNIECIE"))
				{
					log.debug("faktura zostala usunieta w sap");
					activityContextMap.put("dzialanie", "USUNIECIE");
				}
				else
				{
					log.debug("czekam na ksiegowanie faktury");
					activityContextMap.put("dzialanie", "OCZEKIWANIE");
				}
			}
			else
			{
				activityContextMap.put("dzialanie", "OBSLUGA BLEDU");
			}
			// The same map is saved to the activity and then to the process, so both hold the new
			// dzialanie value before the comment is added.
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			if(sError != null)
				P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId, sError);
		}
		catch(Exception e)
		{
			// The caught exception is only logged. The caller receives a new Exception with a
			// fixed message, thrown after the comment is added and P0039Tools.pobierzIZapiszMape
			// runs.
			log.error(e.getMessage(),e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId, sError);  
            P0039Tools.pobierzIZapiszMape(sProcessId,sActivityId);
            throw new Exception("Blad podczas eksportu danych do SAP (zmiany faktury)");
		}
		log.debug("*************** agri.faktury.ExportChangesToSap finished ********");
	}
	
	/**
	 * Sends only when dzialanie is non-empty; otherwise the interface object is left as created.
	 * execute passes the process id as sBatchid and the activity id as processid, and both reach
	 * FakturyRozbiezne.Faktura in that order.
	 */
	private static void sendToSAP(SAPInterfaceObjectR sapInterfaceObject,String sBatchid,String processid, Map<String, Object> processContextMap) throws Exception
	{
		log.trace("******************* sendToSAP ***********************");
		String sDzialanie = (String)processContextMap.get("dzialanie");
		log.debug(sDzialanie);	
		if(sDzialanie != null && !sDzialanie.equals(""))
		{			
			FakturyRozbiezne.Faktura(sapInterfaceObject, processContextMap, sBatchid, processid, true);
		}
	}
}
