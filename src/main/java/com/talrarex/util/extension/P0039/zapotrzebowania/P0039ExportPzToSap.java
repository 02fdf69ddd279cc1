/*
 * Workflow tool-agent step that posts a goods receipt to the external system and moves the process
 * on. execute reads the process context through a Shark admin connection and hands the receipt
 * fields, via sendToSAP, to PZ.PrzyjecieZamowienia. It then reads the receipt number, fiscal year
 * and status from the SAPInterfaceObjectPZ. On success uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap
 * rewrites the line table stored in the context, and its answer picks the next "dzialanie". Any
 * exception adds a comment, calls pobierzIZapiszMape and is rethrown as a plain Exception.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.PZ;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectPZ;
import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039ExportPzToSap
{

	private static Logger log = Logger.getLogger(P0039ExportPzToSap.class);

	public static void execute(AppParameter trans, AppParameter processId,
			AppParameter activityId) throws Exception
	{
		log.trace("*************** zapotrzebowania.P0039ExportPzToSap ********");

		SharkTransaction t = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;

		try
		{
			// Logs in as the scheduler account from the Shark properties with double quotes
			// stripped; a missing property makes replaceAll throw NullPointerException, which the
			// catch below handles.
			String username = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkUsername")
					.replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkPassword")
					.replaceAll("[\"]", "");

			ExecutionAdministration ea = Shark.getInstance()
					.getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea,
					sProcessId, sActivityId);

			//pobierz kontener procesu
			WfProcess wfProcess = currentActivity.container(t);
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t,
					wfProcess);

			String dzialanie = (String) processContextMap.get("dzialanie");

			// obiekt służący do komunikacji z SAP
			SAPInterfaceObjectPZ sapInterfaceObject = new SAPInterfaceObjectPZ();
			// wyslanie danych do SAP
			sendToSAP(sapInterfaceObject, sProcessId, sActivityId, processContextMap);

			log.debug("NR PZ: " + sapInterfaceObject.getNrPZ()+" Rok Przyjecia: "+ sapInterfaceObject.getRokFiskalny());
			String nrPZ = sapInterfaceObject.getNrPZ();
			String rokPrzyjecia = sapInterfaceObject.getRokFiskalny();
			boolean czyEksportUdany = false;

			if (sapInterfaceObject != null)
			{
				
				sError = sapInterfaceObject.showComments("<BR>");
				String sStatusEksportu = sapInterfaceObject.getsStatus();
				// jak nie ma numeru przyjecia to wrzucam blad
				if (nrPZ == null || nrPZ.equals(""))
				{
					sError += CommentsMethods.getComments("ws_pz_001");
					// Sets both the object and the local copy, so the check below treats a missing
					// receipt number as a failure even when the call reported success.
					sapInterfaceObject.setsStatus("ERROR");
					sStatusEksportu = "ERROR";
					
				}
				sError = sapInterfaceObject.showComments("<BR>");
				//ustawienie flagi, która przekieruje proces
				if (sStatusEksportu.equalsIgnoreCase("ERROR"))
				{
					czyEksportUdany = false;
				}
				else
				{
					czyEksportUdany = true;
				}
			}

			log.debug("Dzialanie: " + dzialanie);
			// Stored before the line update, because that method reads t2_numer_pz_sap and
			// t2_rok_przyjecia back from this map through its column list.
			processContextMap.put("t2_numer_pz_sap", nrPZ);
			processContextMap.put("t2_rok_przyjecia", rokPrzyjecia);

			
			if (czyEksportUdany)
			{
				log.debug("Przyjecie towaru - calkowite");
				// true means no line awaiting receipt is left open, which ends the process with
				// KONIEC; false sends it to another receipt round.
				Boolean czyWszystkoPrzyjete = uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap(processContextMap);
				if(czyWszystkoPrzyjete)
				{
					processContextMap.put("dzialanie", "KONIEC");
				}
				else
				{
					processContextMap.put("dzialanie", "KOLEJNE PRZYJECIE");
				}
				log.debug("Przyjecie towaru - koniec - uaktualniono dane");
			}
			else
			{
				log.debug("BLAD EKSPORTU");
				processContextMap.put("dzialanie", "BLAD EKSPORTU");
			}
			// uaktualnij mape, dzialanie procesu
			wfProcess.set_process_context(t, processContextMap);
			log.debug("Działanie: " + (String) processContextMap.get("dzialanie"));
			log.debug("error msg: " + sError);

			//zapisz komentarz
			if (sError != null && !sError.equals(""))
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			
		}
		catch (Exception e)
		{
			// The comment and pobierzIZapiszMape run before the rethrow; the original exception is
			// only logged and is not chained to the new one.
			log.error(e.getMessage(), e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			// pobierz mape, gdzie komunikaty i wrzuc klucz error
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw new Exception ("Błąd podczas eksportu danych do SAP (przyjecie)");
		}

		log.trace("*************** zapotrzebowania.P0039ExportPzToSap finished ********");
	}
	
	/**
	 * Reads the receipt fields from the context as Strings, so a value of another type under any
	 * key throws ClassCastException. execute later reads the number, year, status and comments
	 * from the same sapInterfaceObject.
	 */
	private static void sendToSAP(SAPInterfaceObjectPZ sapInterfaceObject, String sProcessId, String sActivityId,
			Map<String, Object> processContextMap) throws Exception
	{

		String DataPrzyjecia			= (String)processContextMap.get("t2_data_przyjecia");
		String NrZamowienia 			= (String)processContextMap.get("numer_zamowienia");
		String IloscPrzyjecia 			= (String)processContextMap.get("t2_ilosc_przyjecia");
		String JednostkaZamowienia 		= (String)processContextMap.get("t2_jednostka_zamowienia");
		String NrPozycji 				= (String)processContextMap.get("t2_numer_linii_zamowienia_sap");
		String StatusLinii 				= (String)processContextMap.get("t2_status_linii");
		String Dzialanie					= (String)processContextMap.get("dzialanie");
		String NrPZ 					= (String)processContextMap.get("t2_numer_pz_sap");
		String TypPrzyjecia 			= (String)processContextMap.get("t2_typ_przyjecia");
		String RokPrzyjecia 			= (String)processContextMap.get("t2_rok_przyjecia");

		
		log.debug("nrPZ: " + NrPZ);
		PZ.PrzyjecieZamowienia(sapInterfaceObject, sProcessId, sActivityId, DataPrzyjecia, NrZamowienia, IloscPrzyjecia, JednostkaZamowienia, 
				NrPozycji, StatusLinii, Dzialanie, NrPZ, TypPrzyjecia, RokPrzyjecia);
	
		log.debug(sapInterfaceObject.getNrPZ());
		log.debug(sapInterfaceObject.getRokFiskalny());

	}

	/**
	 * The line table lives in the map as one entry per column id; it is turned into rows, updated,
	 * and turned back. Only rows whose status is "Oczekiwanie na przyjęcie" change: with a receipt
	 * number they are received fully, closed, or received partly plus a new row for the rest;
	 * without one they are closed on "Zamknięcie linii" and otherwise stay open. Returns true only
	 * if no such row stays open, so an empty table also gives true.
	 */
	private static Boolean uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap(Map<String, Object> mapa) 
	{
		Boolean czyWszystkoPrzyjete = true;
		log.debug("Tworzenie tablicy");
		// This one array drives both conversions and the copy back, so a column not listed here is
		// neither read nor rewritten.
		final String[] COL_IDS =
		{ "t2_numer_zapotrzebowania_sap", "t2_numer_pozycji_sap", "t2_numer_linii_zamowienia_sap", 
			"t2_status_linii", "t2_indeks_zamowienia", "t2_jednostka_zamowienia",
			"t2_ilosc_zamowienia", "t2_ilosc_przyjecia", "t2_data_przyjecia",
			"t2_numer_pz_sap", "t2_numer_mpk_zamowienia", "t2_cena_jednostkowa_sap", "t2_waluta",
			"t2_wartosc", "t2_dostawca_sap", "t2_nip_dostawcy_sap", "t2_numer_dostawcy_sap",
			"t2_akceptujacy_rozbieznosc_login", "t2_akceptujacy_rozbieznosc",
			"t2_akceptacja_rozbieznosci", "t2_typ_przyjecia", "t2_wartosc", "t2_rok_przyjecia"};
		
		log.debug("Tablica utworzona");
		List<Map<String, String>> listOfRows = (List<Map<String, String>>) DynamicTableFunctions
				.convertFromMapToListOfMaps(mapa, COL_IDS);
		// New rows are collected apart and appended after the loop, so listOfRows is not changed
		// while the for-each walks it.
		List<Map<String, String>> listOfRowsToAdd = new ArrayList<Map<String, String>>();
		log.debug("konwersja listy do mapy");
		for (Map<String, String> row : listOfRows)
		{
			// Status is compared for every row and must not be null; numerPz and akcja are
			// compared only for rows awaiting receipt.
			String numerPz = row.get("t2_numer_pz_sap");
			String status = row.get("t2_status_linii");
			String akcja = row.get("t2_typ_przyjecia");
			
			// Wybór tylko ze statusem linii oczekiwanie na przyjecie
			if (status.compareTo("Oczekiwanie na przyjęcie") == 0)
			{
				//Linie z numerem PZ
				if (numerPz.compareTo("") != 0)
				{

					if (akcja.compareTo("Przyjęcie całkowite") == 0)
					{
						row.put("t2_status_linii", "Przyjęto całkowicie");
					}
					else if (akcja.compareTo("Zamknięcie linii") == 0)
					{
						row.put("t2_status_linii", "Linia zamknięta");
					}
					// pozostale przyjecia, czyli czesciowe
					else
					{
						czyWszystkoPrzyjete = false;
						// The copy is taken before the status change, so the added row keeps the
						// awaiting status.
						Map<String, String> copyOfRow = new HashMap<String, String>();
						copyOfRow.putAll(row);

						row.put("t2_status_linii", "Przyjęto częściowo");

						/* t2_ilosc_zamowienia = ilosc_zamowienia - ilosc_przyjecia 
						 * t2_ilosc_przyjecia = ""
						 * t2_numer_pz_sap = "" 
						 * t2_data_przyjecia = "" 
						 * t2_typ_przyjecia = ""
						 * t2_rok_przyjecia = ""
						 * t2_wartosc = "" 
						 */

						// dodajmy jedna linie z pozostala do przyjecia iloscia
						Double nowaIlosc = (Math.round(Double.valueOf(row.get("t2_ilosc_zamowienia"))*100) - Math.round(Double.valueOf(row.get("t2_ilosc_przyjecia"))*100))/100.0;
						// nowaIlosc is computed just above in hundredths: ordered "10.5" and
						// received "4.25" give 1050 − 425 = 625, then /100 gives 6.25. Rounding
						// each value to hundredths first keeps binary fraction error out of the
						// difference, and an empty or non-numeric value throws
						// NumberFormatException.
						copyOfRow.put("t2_ilosc_zamowienia", nowaIlosc.toString());
						copyOfRow.put("t2_ilosc_przyjecia", "");
						copyOfRow.put("t2_numer_pz_sap", "");
						copyOfRow.put("t2_data_przyjecia", "");
						copyOfRow.put("t2_typ_przyjecia", "");
						copyOfRow.put("t2_rok_przyjecia", "");
						copyOfRow.put("t2_wartosc", "");
						listOfRowsToAdd.add(copyOfRow);
					}
				}
				// Linie bez numeru PZ
				else
				{
					if (akcja.compareTo("Zamknięcie linii") == 0)
					{
						row.put("t2_status_linii", "Linia zamknięta");
					}
					else
					{
						// A line with no receipt number that is not being closed is still
						// outstanding.
						czyWszystkoPrzyjete = false;
					}
				}
			}
		}
		for (Map<String, String> rowToAdd : listOfRowsToAdd)
		{
			listOfRows.add(rowToAdd);
		}

		log.debug("pononwa konwersja listy do mapy");
		Map<String, Object> newTableColumns = (Map<String, Object>) DynamicTableFunctions
				.convertFromListOfMapsToMap(listOfRows, COL_IDS);

		// Replaces only the listed columns in the context map; other keys keep their values.
		for (int i = 0; i < COL_IDS.length; i++)
		{
			mapa.put(COL_IDS[i], newTableColumns.get(COL_IDS[i]));
		}
		return czyWszystkoPrzyjete;
	}
}
