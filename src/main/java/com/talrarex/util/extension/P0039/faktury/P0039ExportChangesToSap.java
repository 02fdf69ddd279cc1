/*
 * Workflow tool step that sends invoice changes to SAP and routes the process by the outcome.
 * execute loads the activity context and checks any semicolon-separated order numbers in
 * t1_nr_zamowienia with P0039ExportDataToSap.sprawdzZamowienia. It then calls sendToSAP, reads the
 * SAP status and comments, sets dzialanie, and writes the map to both the activity and the process
 * context. Any exception adds a fixed comment, saves the map via P0039Tools.pobierzIZapiszMape and
 * ends in a new Exception.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.FakturyRozbiezne;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectR;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Wysylanie zmian faktury do SAP
 */
public class P0039ExportChangesToSap
{

	public static Logger log = Logger.getLogger(P0039ExportChangesToSap.class);
	
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{
		log.trace("*************** faktury.P0039ExportChangesToSap ********");
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		
		String sError = null;
		
		try
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			// Runs before the order number is read, so the check below sees the map as
			// P0039Tools.usunPusteZamowienia leaves it.
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			Boolean czyEksportUdany = true;
			
			//Kod wysyłający dane do SAP
			log.debug("Uruchamiam wysylanie danych do SAP");
			SAPInterfaceObjectR sapInterfaceObject = new SAPInterfaceObjectR();

			//pobieranie numeru zamowienia
			String sZamowienieDoSprawdzenia = (String)activityContextMap.get("t1_nr_zamowienia");
			// An empty order number skips the check and sends directly; a missing key throws here
			// and is handled by the catch block.
			if(!sZamowienieDoSprawdzenia.equals(""))
			{
				//sprawdzanie zamowienia
				if(P0039ExportDataToSap.sprawdzZamowienia(sZamowienieDoSprawdzenia))
				{
					//zamowienie poprawne - wysylanie danych do SAP
					sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
					
					//Koniec wysylania danych do sap
					log.debug("Wysylanie danych do SAP zakonczone");
				}
				//zamowienie nieprawidlowe - przerywam wysylanie i wyswietlam blad
				else
				{
					// A failed order check sends nothing and routes to error handling with its own
					// message.
					czyEksportUdany = false;
					log.debug("nie uruchamiam wysylania do sap - brak poprawnego zamowienia");
					sError = "Dokument nie został wysłany do SAP - nieprawidłowy numer zamówienia ";
				}

			}//brak zamowienia - wysylanie bez sprawdzania
			else
			{
				sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
				log.debug("Wysylanie danych do SAP zakonczone");
			}
			
			//Sprawdzanie, czy nie bylo bledu po stronie SAPa
			if(sapInterfaceObject!=null)
			{
				String sStatusEksportu = sapInterfaceObject.getsStatus();
				log.debug("Sprawdzam status wyslania zadania");
				
				// A message from the order check takes priority; otherwise SAP's comments, joined
				// with <BR>, become the comment text.
				sError = sError != null ? sError : sapInterfaceObject.showComments("<BR>");
				
				//Sprawdzanie, czy nie bylo bledu po stronie SAPa
				if(sStatusEksportu.equalsIgnoreCase("ERROR"))
				{
					czyEksportUdany = false;
					log.debug("Eksport zakonczony niepowodzeniem");
				}
				
			}

			
			//do ktorej akcji skierowac proces
			log.debug("Na podstawie statusu kieruje dzialanie do kolejnego etapu");
			log.debug(czyEksportUdany);
			
			// Only the failed order check or an ERROR status, matched ignoring case, set the flag
			// to false.
			if((czyEksportUdany!=null) && czyEksportUdany)
			{
				String sDzialanie = (String) activityContextMap.get("dzialanie");
				log.debug("Sprawdzam jakie dzialanie zostalo wykonane: "+sDzialanie);
				
				//jesli zostala faktura usunieta
				if(sDzialanie.equalsIgnoreCase("USUNIECIE"))
				{
					log.debug("faktura zostala usunieta w sap");
					
					// On success, a USUNIECIE action in any case is kept and rewritten in upper
					// case; every other action becomes OCZEKIWANIE. A null dzialanie throws at the
					// comparison and goes to the catch block.
					activityContextMap.put("dzialanie", "USUNIECIE");
				}
				else
				{
					log.debug("czekam na ksiegowanie faktury");
					activityContextMap.put("dzialanie", "OCZEKIWANIE");
				}
			}
			//bledna wysylka danych
			else
			{
				activityContextMap.put("dzialanie", "OBSLUGA BLEDU");
			}
			
			
			// The same map goes to the activity and the process context, so later steps see the
			// new dzialanie.
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			
			//dodanie komentarzy z wysylki
			if(sError!=null)
			{
				// Adds the collected message as a comment only when there is one.
				P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			}

		}
		catch (Exception e)
		{
			// Failure path: logs, comments, stores the map, then throws a new Exception with a
			// fixed message, so the workflow sees the step as failed.
			log.error(e.getMessage(), e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);

			//zapisanie mapy w przypadku problemow z wysylka
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);

			throw new Exception("Blad podczas eksportu danych do SAP (zmiany faktury)");
		}
		
		log.trace("*************** faktury.P0039ExportChangesToSap finished ********");
		
	}
	
	/**
	 * Calls FakturyRozbiezne.Faktura with false as its last argument only when dzialanie is
	 * non-empty; otherwise the SAP object is left untouched and execute still reads its status.
	 */
	private static void sendToSAP (SAPInterfaceObjectR sapInterfaceObject, String sProcessId, String sActivityId, Map<String, Object> processContextMap)
			throws Exception
		{
			log.trace("******************* sendToSAP ***********************");

			String sDzialanie = (String)processContextMap.get("dzialanie");
			log.debug(sDzialanie);
			if(sDzialanie!=null && !sDzialanie.equals(""))
			{
				FakturyRozbiezne.Faktura(sapInterfaceObject, processContextMap, sProcessId, sActivityId, false);
			}
		}
}
