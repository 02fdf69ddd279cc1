package com.talrarex.util.extension.P0039.faktury;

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

/**
 * Sends invoice form data to SAP, stores the SAP invoice number and fiscal year in the context,
 * and routes the process by the outcome.
 */
public class P0039ExportDataToSap
{

	private static Logger log = Logger.getLogger(P0039ExportDataToSap.class);
	
	/**
	 * Wysyłanie danych z formularza do SAPa
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{
		log.trace("*************** faktury.P0039ExportDataToSap ********");
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		
		String sError = null;
		
		try
		{
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			P0039Tools.usunPusteZamowienia(activityContextMap);
			
			Boolean czyEksportUdany = true;
			
			SAPInterfaceObjectF sapInterfaceObject = new SAPInterfaceObjectF();
			
			//nie wysylamy danych do sap jesli zamowienie nie jest poprawne
			//pobieranie numeru zamowienia
			String sZamowienieDoSprawdzenia = (String)activityContextMap.get("t1_nr_zamowienia");
			// t1_nr_zamowienia must not be null. An empty value means no order check is done.
			if(!sZamowienieDoSprawdzenia.equals(""))
			{
				//sprawdzanie zamowienia
				if(sprawdzZamowienia(sZamowienieDoSprawdzenia))
				{
					//zamowienie poprawne - wysylanie danych do SAP
					log.debug("Uruchamiam wysylanie danych do SAP");
					sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
				}
				//zamowienie nieprawidlowe - przerywam wysylanie i wyswietlam blad
				else
				{
					czyEksportUdany = false;
					log.debug("nie uruchamiam wysylania do sap - brak poprawnego zamowienia");
					sError = "Dokument nie został wysłany do SAP - nieprawidłowy numer zamówienia ";
				}

			}//brak zamowienia - wysylanie bez sprawdzania
			else
			{
				log.debug("Uruchamiam wysylanie danych do SAP");
				sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
			}
			
			//Sprawdzanie, czy nie bylo bledu po stronie SAPa
			if(sapInterfaceObject!=null)
			{
				String sStatusEksportu = sapInterfaceObject.getsStatus();
				
				// A failed order check message takes precedence over SAP's comments, which are
				// joined with <BR>.
				sError = sError != null ? sError : sapInterfaceObject.showComments("<BR>");
				
				//Sprawdzanie, czy nie bylo bledu po stronie SAPa
				if(sStatusEksportu.equalsIgnoreCase("ERROR"))
				{
					czyEksportUdany = false;
				}
				
			}
			
			// Stored on every path, including a failed order check where nothing was sent.
			activityContextMap.put("nr_faktury_sap", sapInterfaceObject.getNrFaktury());
			activityContextMap.put("rok_fiskalny", sapInterfaceObject.getRokFiskalny());
			
			//do ktorej akcji skierowac proces
			if(czyEksportUdany)
			{
				log.debug("Nr faktury: "+sapInterfaceObject.getNrFaktury());
				log.debug("Rok fiskalny: "+sapInterfaceObject.getRokFiskalny());
							
				//czy faktura jest proformą albo to wniosek o zaliczkę
				//jesli tak ustawia dzialanie na zakoncz proces
				String sTypFaktury = (String) activityContextMap.get("typ_faktury");
				String sWyborProcesu = (String) activityContextMap.get("wybor_procesu");
				
				//zaliczka lub proforma
				log.debug("sprawdzam typ faktury: "+sTypFaktury);
				// Both wybor_procesu and typ_faktury must be set. An advance payment request or a
				// proforma ends the process; other invoices wait for booking confirmation.
				if(sWyborProcesu.equalsIgnoreCase("Wniosek o zapłacenie zaliczki")
							|| sTypFaktury.equalsIgnoreCase("proforma"))
				{
					log.debug("jest to proforma lub wniosek o zaliczke wiec konczymy proces");
					activityContextMap.put("dzialanie", "Zakończenie procesu");
				}
				else//normalna faktura - czekamy az zostanie zaksiegowana
				{
					log.debug("faktura bedzie oczekiwac na zaksiegowanie");
					activityContextMap.put("dzialanie", "Oczekiwanie na potwierdzenie ksiegowania");
				}
			}
			//bledna wysylka danych
			else
			{
				activityContextMap.put("dzialanie", "Obsługa błędu");
			}
			
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			processService.setProcessContext(sProcessId, activityContextMap);
			
			// dzialanie is set on every path above, so this concat always has a value.
			log.debug("Działanie: ".concat((String) activityContextMap.get("dzialanie")));
			
			log.debug("error msg: "+sError);
			
			//zbieranie komentarzy wysylki i dodanie
			if((sError!=null) && (!sError.equals("")) )
			{
				P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			}

		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			
			//zapisanie mapy w przypadku problemow z wysylka
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			
			// Only a generic message is rethrown; the cause goes to the log and the context map is
			// saved first.
			throw new Exception("Błąd podczas eksportu danych do SAP");
		}
		
		log.trace("*************** faktury.P0039ExportDataToSap finished ********");
		
	}
	
	// Wysyła dane do SAP'a, jesli ustawione jest dzialanie
	private static void sendToSAP (SAPInterfaceObjectF sapInterfaceObject, String sProcessId, String sActivityId, Map<String, Object> processContextMap)
		throws Exception
	{
		log.trace("******************* sendToSAP ***********************");

		String sDzialanie = (String) processContextMap.get("dzialanie");
		log.debug("sDzialanie: "+sDzialanie);
		
		if(sDzialanie!=null && !sDzialanie.equals(""))
		{
			Faktury.Faktura(sapInterfaceObject, processContextMap, sProcessId, sActivityId, false);
		}
		
		
	}
	/**
	 * Sprawdza zamowienia oddzielone srednikiem.
	 * Zwraca false, jesli ktores z zamowien nie istnieje w bazie danych.
	 */
	public static boolean sprawdzZamowienia(String sNrZamowienia)
	{
		// Parts are checked in order and the first order not found stops the loop, e.g. "A;B"
		// queries A, then B. Parts are not trimmed, so "A; B" looks up " B". Trailing separators
		// are dropped by split, so "A;" checks only A. An empty string returns true.
		boolean bResult = true;
		
		log.debug("Sprawdzane zamowienia: ".concat(sNrZamowienia));
		//upewniamy się ze zamowienie jest wpisane
		if(sNrZamowienia!=null
			&& !sNrZamowienia.equals(""))
		{
			//split po srednikach
			String[] sZamTab = sNrZamowienia.split(";");
			
			//petle po wszystkich zamowieniach
			for(int i=0;i<sZamTab.length;i++)
			{
				if(!sprawdzZamowienie(sZamTab[i]))
				{
					//jak jedno nie przejdzie to wywalamy wszystko
					bResult = false;
					break;
				}
			}
		}
		
		return bResult;
	}
	
	/***
	 * Sprawdza, czy zamowienie istnieje w bazie danych
	 */
	public static boolean sprawdzZamowienie(String sNrZamowienia)
	{
		boolean bResult = false;
		

		// Exact match on nr_zamowienia; any returned row means the order exists.
		String sQuery = "select distinct nr_zamowienia from pm_cust_zamowienia where nr_zamowienia = :zamowienie";
		
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("zamowienie", sNrZamowienia);
		builder.setParameters(hmWhereCondition);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);
		

		try
		{
			if(listOfMaps.size()!=0)
			{
				log.debug("zamowienie istnieje w bazie danych ".concat(sNrZamowienia));
				bResult = true;
			}
			else
			{
				log.debug("Brak zamowienia w bazie danych");
			}

		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
		return bResult;
	}
}
