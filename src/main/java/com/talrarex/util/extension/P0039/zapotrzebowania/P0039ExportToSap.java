/*
 * Workflow step that sends a purchase request to the external system through
 * Zapotrzebowania.sendToSAP, using a process context read and written through ProcessService. An
 * empty t1_numer_pozycji marks a first export; that flag goes to sendToSAP and also decides how a
 * missing or empty status is judged. The outcome sets "dzialanie" to UDANY EKSPORT or NIEUDANY
 * EKSPORT, may store the request and item numbers, and blanks t1_zmiana_sap. On any exception it
 * adds a comment, calls pobierzIZapiszMape and rethrows.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectZ;
import com.talrarex.util.extension.P0039.SAP.ws.Zapotrzebowania;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0039ExportToSap {

	private static Logger log = Logger.getLogger(P0039ExportToSap.class);

	public static void execute(AppParameter trans, AppParameter processId,
			AppParameter activityId) throws Exception {
		log
				.trace("*************** zapotrzebowania.P0039ExportToSap ********");

		SharkTransaction t = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;

		try {

			ProcessService processService = ServiceFactory.getProcessService();
			Map<String,Object> processContextMap = processService.getProcessContext(sProcessId);

			Boolean czyEksportUdany = false;
			// wykorzystane do flagi przeslanie do SAPA po raz pierwszy
			boolean czyPierwszyEksport = czyZmianaSAPPusta((String) processContextMap
					.get("t1_numer_pozycji"));
			SAPInterfaceObjectZ sapInterfaceObject = new SAPInterfaceObjectZ();
			// wyslanie zapotrzebowania do SAP

			Zapotrzebowania.sendToSAP(sapInterfaceObject, sProcessId,
					sActivityId, processContextMap, czyPierwszyEksport);
			String nrZapotrzebowania = "";

			// Badanie odpowiedzi otrzymanej z SAPa i zapisane komunikatów
			if (sapInterfaceObject != null) {
				// Outcome rules: "S" or "OK" in any case succeeds; null becomes ERROR on a first
				// export and OK afterwards; an empty status fails a first export but succeeds
				// later; any other value fails.
				String sStatusEksportu = sapInterfaceObject
						.getStatusEKsportuSAP();
				sError = sapInterfaceObject.showComments("<BR>");
				log.debug("Status eksportu: " + sStatusEksportu);
				log.debug("Komunikaty: " + sError);

				// Read for every result, but stored only after a successful first export.
				nrZapotrzebowania = sapInterfaceObject.getNrZapotrzebowaniaSAP(); 
				// gdyby nie bylo statusu eksportu
				if (sStatusEksportu == null) {
					// dla pierwszego eksportu null znaczy blad
					if (czyPierwszyEksport) {
						log.error("Status eksportu jest null, wiec ustawiam go na error");
						sStatusEksportu = "ERROR";
					}
					// a dla kolejnego wysylania brak statusu nie jest bledem
					else
					{
						log.error("Status eksportu jest null, jest to odpowiedz po zmianie wiec zakladam ze jest ok");
						sStatusEksportu = "OK";
					}
				}
				// S - success
				if (!sStatusEksportu.equalsIgnoreCase("S")
						&& !sStatusEksportu.equalsIgnoreCase("OK")) 
				{
					// pusta odpowiedz po edycji nie jest bledem
					if (czyPierwszyEksport || !sStatusEksportu.equals(""))
					{
						log.debug("Eksport zakończony niepowodzeniem");
						czyEksportUdany = false;
					}
					else
					{
						log.debug("Eksport zakończony powodzeniem");
						czyEksportUdany = true;
					}

				}
				else 
				{
					log.debug("Eksport zakończony powodzeniem");
					czyEksportUdany = true;
				}
			}
			// brak obiektu odpowiedzi - blad eksportu
			else {
				log.error("Brak obiektu sapInterfaceObject - blad eksportu");
				czyEksportUdany = false;
			}

			if (czyEksportUdany) {
				processContextMap.put("dzialanie", "UDANY EKSPORT");
				if (czyPierwszyEksport)
					processContextMap.put("nr_zapotrzebowania_sap", nrZapotrzebowania);
				// getNrPozycji must not return null here; an empty value keeps the item numbers
				// already in the context.
				if(!sapInterfaceObject.getNrPozycji().equals(""))
					processContextMap.put("t1_numer_pozycji", sapInterfaceObject.getNrPozycji());
			}
			else {
				processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
				log.debug("Nieudany eksport");
			}

			// Runs after success and failure alike, so t1_zmiana_sap is reset after every attempt.
			String sZmianaSAP = zerujWartoscZmiennejTabelarycznej(sapInterfaceObject
					.getZmianaSAP());
			processContextMap.put("t1_zmiana_sap", sZmianaSAP);
			processService.setProcessContext(sProcessId, processContextMap);
			
			log.debug("Działanie: "
					+ (String) processContextMap.get("dzialanie"));
			log.debug("error msg: " + sError);

			// zapisz komentarz
			if (sError != null && !sError.equals(""))
				P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);

		} catch (Exception e) {
			// The error comment and pobierzIZapiszMape run before the rethrow; the original
			// exception is only logged.
			log.error(e.getMessage(), e);
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
			// pobierz mape, gdzie komunikaty i wrzuc klucz error
			P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
			throw new Exception ("Błąd podczas eksportu danych do SAP (zapotrzebowanie)");
		}

		log.trace("*************** zapotrzebowania.P0039ExportToSap finished ********");
	}

	/**
	 * " ; ;" reduces to "" and counts as empty, while "10;" does not; null throws
	 * NullPointerException, which the catch in execute handles.
	 */
	private static boolean czyZmianaSAPPusta(String sZmianaSAP) {
		String sTemp = sZmianaSAP.replaceAll("[; ]", "");
		if (sTemp.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	// metoda zeruje wartosc w zmiennej tabelarycznej, zeby przy kolejnym wyslaniu nie wysylac
	private static String zerujWartoscZmiennejTabelarycznej(String sValue) {
		log.trace("**************  zerujWartoscZmiennejTabelarycznej ************************");
		StringBuffer sb = new StringBuffer();
		String sResult = "";
		log.debug(sValue);
		if (sValue != null) {
			String[] sTemp = sValue.split(";",-1);
			for (int i = 0; i < sTemp.length; i++) {
				sb.append(";");
			}
			sResult = sb.toString();
		}
		log.debug(sResult);
		return sResult;
	}
}
