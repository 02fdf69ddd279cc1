/*
 * Sends one requisition line from a process context map to SAP through a web-service interface
 * object. sendToSAP reads the line's fields from the map and uses two status checks to choose the
 * call: a create-or-change call through Zgloszenie, a delete call through UsunZgloszenie, or both.
 * Failures are recorded as comments on the shared interface object rather than thrown. The
 * position number on that object is cleared after every run except the first export.
 */
package com.valdador.pwfl.util.extension.agri.SAP.ws;

import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceObject;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectZ;
import com.talrarex.util.extension.P0039.SAP.ws.UsunZgloszenie;
import com.talrarex.util.extension.P0039.SAP.ws.Zgloszenie;

import java.util.Map;

import org.apache.log4j.Logger;

public class Zapotrzebowania {

	public static Logger log = Logger.getLogger(Zapotrzebowania.class);

	public static void sendToSAP(SAPInterfaceObjectZ sapInterfaceObject, String sProcessId,
			String sActivityId,
			Map<String, Object> processContextMap, boolean czyPierwszyEksport)
	{
		
		// Each value is cast to String, so a non-String entry throws ClassCastException before the
		// try block. A missing key gives null, and only the four fields below are defaulted to an
		// empty string.
		String Ilosc = (String) processContextMap.get("t1_ilosc");
		String JednMiary = (String) processContextMap.get("t1_jednostka");
		String Material = (String) processContextMap.get("t1_indeks");
		String NrMPK = (String) processContextMap.get("t1_numer");
		String NrZlecenia = (String) processContextMap.get("t1_zlecenie");
		String Opis = (String) processContextMap.get("t1_opis_pozycji");
		String StatusLinii = (String) processContextMap.get("t1_status_linii");
		String Waluta = (String) processContextMap.get("waluta");
		String WartoscNetto = (String) processContextMap.get("t1_szacunkowa_wartosc");
		String Zlecajacy = (String) processContextMap.get("tworzacy_zapotrzebowanie_login");
		String SugerowanyDostawca = (String) processContextMap.get("sugerowany_dostawca");
		String DataRealizacji = (String) processContextMap.get("oczekiwana_data_realizacji");
		String MiejsceDostawyNazwa = (String) processContextMap.get("md_nazwa");
		String MiejsceDostawyUlica = (String) processContextMap.get("md_ulica");
		String MiejsceDostawyMiasto = (String) processContextMap.get("md_miasto");
		String MiejsceDostawyKodPocztowy = (String) processContextMap.get("md_kod_pocztowy");
		String MiejsceDostawyKraj = (String) processContextMap.get("md_kraj");
		String NrDostawcy = (String) processContextMap.get("numer_dostawcy_sap");
		String Kod_poczt = (String) processContextMap.get("kod_pocztowy");
		String Kraj = (String) processContextMap.get("kraj");
		String Miasto = (String) processContextMap.get("miasto");
		String Nazwa = (String) processContextMap.get("nazwa_dostawcy");
		String Ulica = (String) processContextMap.get("ulica");
		String Zaklad = (String) processContextMap.get("zaklad");
		log.debug("Zaklad = " + Zaklad);
		String NrZapotrzebowaniaSAP = (String) processContextMap.get("nr_zapotrzebowania_sap");
		String ZmianaSAP = (String) processContextMap.get("t1_zmiana_sap");
		String NumerPozycji = (String) processContextMap.get("t1_numer_pozycji");
		String TypDekretacji = (String) processContextMap.get("t1_typ_dekretacji");
		String KontoKG = (String) processContextMap.get("t1_konto_kg");
		String Akceptacja = (String) processContextMap.get("t1_akceptacja");
		String StatusSAP = (String) processContextMap.get("t1_status_sap");
		String grupa_dekretacji = (String) processContextMap.get("t1_grupa_dekretacji");
		if (grupa_dekretacji == null) {grupa_dekretacji = "";}
		String DataDostawy = (String) processContextMap.get("t1_data_dostawy");
		if (DataDostawy == null) {DataDostawy = "";}
		String wyjasnienie = (String) processContextMap.get("wyjasnienie");
		if (wyjasnienie == null) {wyjasnienie = "";} 
		String ZakupAwaryjny = (String) processContextMap.get("zapotrzebowanie_awaryjne");
		if (ZakupAwaryjny == null) {ZakupAwaryjny = "";}


		log.debug(StatusLinii);
		log.debug(Akceptacja);
		log.debug(NumerPozycji);
		log.debug(ZmianaSAP);
		log.debug(StatusSAP);
		// Both checks call toUpperCase on the status, so a null "t1_status_linii" throws
		// NullPointerException here. That happens outside the try, so it reaches the caller
		// instead of being logged.
		boolean czyDoUsuniecia = czyPrzeslacDoUsuniecia(StatusLinii);
		boolean czyDoZmiany = czyPrzeslacDoZmiany(StatusLinii);
		log.debug("czyPierwszyEksport: " + czyPierwszyEksport);
		log.debug("czyDoUsuniecia : " + czyDoUsuniecia);
		log.debug("czyDoZmiany: " + czyDoZmiany);
		
		try
		{
			// This reduces to czyPierwszyEksport || czyDoZmiany. A first export is always sent
			// whatever the status. Later exports are sent only when the status contains
			// ZAAKCEPTOWANA.
			if (czyPierwszyEksport || (!czyPierwszyEksport && czyDoZmiany))
			{
				log.debug("Pierwszy eksport lub wysylamy linie zapotrzebowania do zmiany");
				Zgloszenie.ZgloszenieZapotrzebowania(sapInterfaceObject, sProcessId, sActivityId, NrZapotrzebowaniaSAP, Ilosc, JednMiary, Material, NrMPK, NrZlecenia, Opis,
						Waluta, WartoscNetto, Zlecajacy, SugerowanyDostawca, DataRealizacji, MiejsceDostawyNazwa, MiejsceDostawyUlica,
						MiejsceDostawyMiasto, MiejsceDostawyKodPocztowy, MiejsceDostawyKraj, NrDostawcy, Kod_poczt, Kraj, Miasto,
						Nazwa, Ulica, Zaklad, StatusLinii, ZmianaSAP, czyPierwszyEksport, NumerPozycji, TypDekretacji, KontoKG, grupa_dekretacji, DataDostawy, wyjasnienie, ZakupAwaryjny, true
						);
			}
			// Deletion is only considered after the first export. The checks are independent, so a
			// later export whose status holds both ZAAKCEPTOWANA and ODRZUCONA runs both branches.
			if (!czyPierwszyEksport && czyDoUsuniecia)
			{
				log.debug("Wysylamy linie zapotrzebowania do usuniecia");
				SAPInterfaceObject sapInterfaceObjectUZ = new SAPInterfaceObject();
				UsunZgloszenie.UsunZgloszenia(sapInterfaceObject, NumerPozycji, "", "X", NrZapotrzebowaniaSAP, StatusLinii, ZmianaSAP, StatusSAP);
				if (sapInterfaceObjectUZ.getsStatus().equalsIgnoreCase("ERROR"))
				{
					sapInterfaceObject.setsStatus("ERROR");
					sapInterfaceObject.addComments("------ Interfejs usuwania zapotrzebowań ------ ");
				}
				else
				{
					Zapotrzebowania.zmianaStatusuWKolumnie(StatusLinii, ZmianaSAP, "TAK", "WYKONANO", "ODRZUCONE");
					Zapotrzebowania.zmianaStatusuWKolumnie(StatusLinii, ZmianaSAP, "TAK", "WYKONANO", "USUNIĘTO");
				}
				
			}

		}
		catch (Exception e)
		{
			// The exception is logged and its message is appended to the interface object's
			// comments, which is how the caller learns of the failure. Nothing is rethrown, and
			// the message may be null.
			sapInterfaceObject.addComments(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The finally block runs on success and on failure alike.
			if (!czyPierwszyEksport)
			{
			sapInterfaceObject.setNrPozycji("");
			}
		}
	}

	/*
	 * Metoda ustalajaca czy linia zapotrzebowania ma zostac usunieta w SAP
	 */
	private static boolean czyPrzeslacDoUsuniecia(String sStatus)
	{
		boolean bResult = false;
		// The status may hold several semicolon-separated line statuses. Because this is a
		// substring test, one matching entry is enough: "NOWA;Usunięta" upper-cases to contain
		// USUNIĘTA and returns true. The upper-casing uses the default locale.
		String sTemp = sStatus.toUpperCase();
		
		log.debug("sStatus = " + sStatus);
		if (sTemp.indexOf("USUNIĘTA") != -1)
		{
			bResult = true;
		}
		else if (sTemp.indexOf("ZAMKNIĘTA") != -1)
		{
			bResult = true;
		}
		else if (sTemp.indexOf("ODRZUCONA") != -1)
		{
			bResult = true;
		}
		else
		{
			bResult = false;
		}
		return bResult;
	}

	/*
	 * Metoda ustalajaca, czy linie zapotrzebowania maja zostac zmienione w SAP
	 */
	private static boolean czyPrzeslacDoZmiany(String sStatus)
	{
		boolean bResult = false;
		// This uses the same case-insensitive substring rule as czyPrzeslacDoUsuniecia. Only
		// ZAAKCEPTOWANA selects a change.
		String sTemp = sStatus.toUpperCase();
		if (sTemp.indexOf("ZAAKCEPTOWANA") != -1)
		{
			bResult = true;
		}
		else
		{
			bResult = false;
		}
		return bResult;
	}
	
	private static String zmianaStatusuWKolumnie(String sStatusLinii, String sZmianaSAP, String sOldStatus, String sNewStatus, String sStatus)
	{
		// The limit -1 keeps trailing empty fields, so "TAK;;" splits into three entries. That
		// keeps positions aligned between the two lists.
		String[] sstatusLinii = sStatusLinii.split(";",-1);
		String[] szmianaSAP = sZmianaSAP.split(";",-1);

		
		// The loop is driven by the SAP-change list but indexes the status list with the same i. A
		// status list with fewer entries therefore throws ArrayIndexOutOfBoundsException. Matching
		// is whole-field and case-insensitive. For example, status "ODRZUCONE;NOWA" with change
		// "TAK;TAK", old TAK, new WYKONANO and status ODRZUCONE yields "WYKONANO;TAK".
		for (int i = 0; i < szmianaSAP.length; i++)
		{

			if (szmianaSAP[i].equalsIgnoreCase(sOldStatus) && sstatusLinii[i].equalsIgnoreCase(sStatus))
			{
				szmianaSAP[i] = sNewStatus;
			}
		}
		// The fields are rejoined with ';' and no trailing separator. Together with the -1 split,
		// this gives the output the same number of fields as the input.
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < szmianaSAP.length; j++)
		{
			sb.append(szmianaSAP[j]);
			if (j != szmianaSAP.length - 1) sb.append(";");
		}
		String sResult = sb.toString();
		
		log.debug(sResult);
		return sResult;
	}

}
