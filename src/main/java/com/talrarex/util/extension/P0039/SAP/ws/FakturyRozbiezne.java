/*
 * Builds an invoice-change request from the workflow process context, sends it through the
 * generated web-service stub and writes the reply back into a shared status-and-comments object.
 * Faktura first sets timeouts and authentication on the stub. It then calls uzupelnijDaneFaktury
 * to map and validate the context values into a Faktura, and sends the request only if that step
 * left the status empty. displayResponse reads the invoice number, fiscal year, status and
 * messages from the reply. All three methods report through sapInterfaceObject: validation
 * problems and reply messages become comments, while exceptions, or a reply status of ERROR, set
 * the status to ERROR.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Faktura;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.FakturaRES;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Faktura_response;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type3;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Komunikaty_type0;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Korekta_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaBrutto_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNaPracownika_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNetto_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaVAT_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Pozycja_type0;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Pozycja_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Pozycje_type0;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Pozycje_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Wart_netto_type3;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Zaliczka_type1;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Zamowienia_type0;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub.Zamowienie_type0;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.SAPDataTable.TableMethods.SelectMethods;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPComments;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceTools;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceVariableFakturaRozbiezna;
import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.extension.agri.AgriTools;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Holds only static methods and a logger; everything a call produces is written to the
 * SAPInterfaceObjectR passed in, not kept here.
 */
public class FakturyRozbiezne {
	
	private static Logger log = Logger.getLogger(FakturyRozbiezne.class);
	
    /**
     * Metoda ustawia parametry komunikatu zmiany faktury dla systemu SAP,
     * wysyla go do SAP'a i przetwarza odpowiedz.
     * @param sapInterfaceObject - obiekt zbierajacy status i komentarze komunikatu
     * @param processContextMap - dane kontekstu procesu
     * @param czyAgri - czy faktura jest obslugiwana w trybie Agri
     * @return - tekst odpowiedzi
     * @throws Exception 
     */
	public static String Faktura(SAPInterfaceObjectR sapInterfaceObject, Map<String, Object> processContextMap, String sProcessId, String sActivityId, 
				boolean czyAgri) throws Exception {
		
		String sResponse = "";
		
		try {
			log.trace("******************* WEBSERVICE - FAKTURY **************************");
			
			// Each call builds its own stub, and every option below is set on that stub's service
			// client before the request is sent.
			IF_MPM_ZMIENFAKTURE_OUTServiceStub xi = new IF_MPM_ZMIENFAKTURE_OUTServiceStub();
			
			ProcessDataService pds = (ProcessDataService) SpringContext
					.getBean(ProcessDataService.class);
			// The call timeout is read from process configuration under P0039 / FakturyRozbiezne /
			// timeout. A null or empty value falls back to 60000 ms, which is 60 seconds.
			String sTimeout = pds.getProcessData("P0039", "FakturyRozbiezne", "timeout");
			log.debug("ustawiam time out na: " + sTimeout);
			if ((sTimeout == null) || (sTimeout.equals(""))) {
				sTimeout = "60000";
				log.debug("ustawiam time out na: ".concat(sTimeout));
			}
			// A non-numeric configured value makes Long.valueOf throw NumberFormatException. That
			// exception reaches the outer catch, so the object is marked ERROR and nothing is
			// sent.
			long timeOutInMilliSeconds = Long.valueOf(sTimeout);
			xi._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeOutInMilliSeconds);
			
			//time out z ustawien Shark
			try {
				// The socket timeout from the workflow engine properties is applied only when it
				// is present and non-empty. Any failure here, such as a non-integer value, is
				// logged and swallowed, so it never stops the call.
				String HTTPWS_SO_TIMEOUT = Shark.getInstance().getProperties()
						.getProperty("HTTPWS_SO_TIMEOUT");
	
				log.debug("HTTPWS_SO_TIMEOUT: " + HTTPWS_SO_TIMEOUT);
				if ((HTTPWS_SO_TIMEOUT != null)
						&& (!HTTPWS_SO_TIMEOUT.equals(""))) {
					xi._getServiceClient().getOptions().setProperty("SO_TIMEOUT",
							Integer.parseInt(HTTPWS_SO_TIMEOUT));
				}
	
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
	
			// The connection timeout has its own try block, so a failure while reading or parsing
			// the socket timeout above does not skip this step.
			try {
				String HTTPWS_CONNECTION_TIMEOUT = Shark.getInstance()
						.getProperties()
						.getProperty("HTTPWS_CONNECTION_TIMEOUT");
	
				log.debug("HTTPWS_CONNECTION_TIMEOUT: "
						+ HTTPWS_CONNECTION_TIMEOUT);
				if ((HTTPWS_CONNECTION_TIMEOUT != null)
						&& (!HTTPWS_CONNECTION_TIMEOUT.equals(""))) {
					xi._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT",
							Integer.parseInt(HTTPWS_CONNECTION_TIMEOUT));
				}
	
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			//authentication
			log.debug("Pobieram uzytkownika do autoryzacji");
	        // The value returned by Zgloszenie.getAuthUser() is stored under the client option key
	        // used for authentication of the outgoing request.
	        xi._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",
	        		Zgloszenie.getAuthUser());
	        log.debug("Pobieranie uzytkownika uzytkownika do autoryzacji - zakonczone");
				
			IF_MPM_ZMIENFAKTURE_OUTServiceStub.FakturaREQ fakturaREQ = 
				new IF_MPM_ZMIENFAKTURE_OUTServiceStub.FakturaREQ();

			Faktura faktura;
			
			log.debug("Rozpoczynam uzupelnianie danych faktury");
			
			// Mapping must finish before the status check below. It marks the object ERROR when an
			// exception occurs, and that check relies on this.
			faktura = uzupelnijDaneFaktury(sapInterfaceObject, processContextMap, czyAgri);

			log.debug(faktura);
			
			// Only an empty status lets the request go out. ERROR set by uzupelnijDaneFaktury
			// skips the call. Field validation messages alone do not block sending, because they
			// are added as comments without changing the status. A null status would throw here
			// and be handled by the catch below.
			if (sapInterfaceObject.getsStatus().equals("")) {
				fakturaREQ.setFakturaREQ(faktura);	
						
				log.debug("Ustawianie parametrow zakonczone");			
				log.debug("Proba wywolania  webservice - Faktury");
				// This is a blocking call bounded by the timeouts set above. Transport or fault
				// errors throw into the catch below instead of returning a null response.
				FakturaRES response = xi.IF_MPM_ZMIENFAKTURE_OUT(fakturaREQ);
				log.debug("Wywolanie webservice Faktury - zakonczone powodzeniem - przetwarzam odpowiedz");
				
				// Writes the reply's messages, invoice number and fiscal year into
				// sapInterfaceObject, and may set its status to ERROR.
				displayResponse(sapInterfaceObject, response);
				log.debug(sResponse);
			}			
			
			//Komentarz
			if ((sResponse != null) && (!sResponse.equals(""))) {
				sapInterfaceObject.addComments(sResponse);
			}
			
			return sResponse;
			
		} 
		catch (Exception e) {
		
			// Any exception from configuration, mapping or the service call ends up here. The
			// message is passed through checkSAPResponse and then stored as a comment.
			sapInterfaceObject.setsStatus("ERROR");
			
			String sTempComments = e.getMessage();
			sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
			sapInterfaceObject.addComments(sTempComments);
			
			log.error(e.getMessage(), e);
			
			//Komentarz
			if ((sResponse != null) && (!sResponse.equals(""))) {
				sapInterfaceObject.addComments(sResponse);
			}
			
			// The original exception and its stack trace go only to the log above. Callers get a
			// new Exception that carries the same message and has no cause.
			throw new Exception(e.getMessage());		
		}	
	} 
	
	/**
	 * Metoda przetwarza zwrócone przez system SAP zmienne.
	 * @param sapInterfaceObject
	 * @param response
	 */
	private static void displayResponse(SAPInterfaceObjectR sapInterfaceObject, FakturaRES response) {
		
		log.trace("************ displayResponse ***************");
		
		// sb collects the reply's messages or an error text. It is flushed in the finally block,
		// so anything gathered before an exception while reading the reply is still recorded.
		StringBuffer sb = new StringBuffer();
		// These start empty, so the finally block's fallback to "brak" applies when the reply or
		// its inner element is missing.
		String sNrFaktury = ""; 
		String sRokFiskalny = "";
		String sStatus = "";
		
		try {
			// A null response adds the comment text stored under ws_fak_003. A response whose
			// inner FakturaRES is null adds the text under ws_fak_002. In both cases the number,
			// year and status end up as "brak".
			if (response != null) {
				
				Faktura_response response2 = response.getFakturaRES();
								
				if (response2 != null) {
										
					log.debug("Tworze komunikat zwrotny");
					
					sStatus = response2.getStatus();
					log.debug("Status: " + sStatus);
					
					log.debug("Nr faktury: " + sNrFaktury);						 
					// The getters may return null. Null values are normalised in the finally
					// block, not here.
					sNrFaktury = response2.getNrFaktury();						
					log.debug(response2.getOpis());
					sRokFiskalny = response2.getRokFiskalny();						
					log.debug(response2.getStatus());						
					log.debug(response2.getWaluta());
					log.debug(response2.getWarunkiPlatnosci());
					
					// Positions returned in the reply are only written to the debug log; none of
					// their values are stored in sapInterfaceObject.
					Pozycje_type0 pozType0 = response2.getPozycje();
					
					if (pozType0 != null) {
						Pozycja_type0 pozycjaType0[] = pozType0.getPozycja();
						
						for (int i = 0; i < pozycjaType0.length; i++) {
							Pozycja_type0 pozycjaType0s = pozycjaType0[i];
							
							log.debug(pozycjaType0s.getDekretacja());
							log.debug(pozycjaType0s.getIlosc());
							log.debug(pozycjaType0s.getJednostka());
							log.debug(pozycjaType0s.getKod_podatku());
							log.debug(pozycjaType0s.getKonto_KG());
							log.debug(pozycjaType0s.getNr_materialu());
							log.debug(pozycjaType0s.getNr_MPK());
							log.debug(pozycjaType0s.getNr_pozycji());
							log.debug(pozycjaType0s.getNr_zamowienia());
							log.debug(pozycjaType0s.getOpis_materialu());
							log.debug(pozycjaType0s.getPoz_zamow());
							log.debug(pozycjaType0s.getStatus());
							log.debug(pozycjaType0s.getStatus_opis());
							log.debug(pozycjaType0s.getTekst_pozycji());
							log.debug(pozycjaType0s.getWart_netto());						
						}
					}
					
					log.debug("pobieram komunikaty SAP'owe");
					Komunikaty_type0 komunikatyType0 = response2.getKomunikaty();
					
					if (komunikatyType0 != null) {
						String sKomunikaty[] = komunikatyType0.getKomunikat();
					
						// Each message becomes its own line in sb. An empty message array just
						// logs that there were no messages.
						if (sKomunikaty.length > 0) {
							for (String sKomunikat : sKomunikaty) {								
								log.debug(sKomunikat);
								
								sb.append(sKomunikat);
								sb.append("\n");
							}
						}
						else {
							log.debug("Brak komunikatów z systemu SAP");
						}						
					}
					else {
						log.debug("Brak komunikatów zwrotnych z SAP");
					}					
				}
				else {
					log.debug("Błąd przetwarzania - nieprawidłowy format odpowiedzi systemu SAP");
					sb.append(CommentsMethods.getComments("ws_fak_002"));
				}
			}
			else {
				log.debug("Brak odpowiedzi z systemu SAP");
				sb.append(CommentsMethods.getComments("ws_fak_003"));
			}
		}
		finally {
		
			// Messages are added only when something was collected, so a reply without messages
			// adds no empty comment.
			if (sb.length() > 0) {
				String sTempComments = sb.toString();
				
				sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
				sapInterfaceObject.addComments(sTempComments);
			}
		
			// Null, an empty string or the literal text "null" (in any case) becomes "brak". For
			// example, a reply with no invoice number produces the comment line "Nr faktury:
			// brak", and "brak" is also what setNrFaktury receives.
			if ((sNrFaktury == null) || (sNrFaktury.equals("")) || (sNrFaktury.equalsIgnoreCase("null"))) {
				sNrFaktury = "brak";
			}
			
			if ((sRokFiskalny == null) || (sRokFiskalny.equals("")) || (sRokFiskalny.equalsIgnoreCase("null"))) {
				sRokFiskalny = "brak";
			}
			
			if ((sStatus == null) || (sStatus.equals("")) || (sStatus.equalsIgnoreCase("null"))) {
				sStatus = "brak";
			}
			
			// The number and fiscal-year comment is always added, even after a missing or
			// malformed reply. The values themselves are stored on the object just after it.
			StringBuffer sb2 = new StringBuffer();
			sb2.append(" \nNr faktury: ");
			sb2.append(sNrFaktury);
			sb2.append(" \nRok fiskalny: ");
			sb2.append(sRokFiskalny);
			
			sapInterfaceObject.addComments(sb2.toString());
			
			sapInterfaceObject.setNrFaktury(sNrFaktury);
			sapInterfaceObject.setRokFiskalny(sRokFiskalny);
			
			//status ERROR zwrocony przez SAP oznacza blad komunikatu
			if (sStatus.equalsIgnoreCase("ERROR")) {
				// Any other reply status, including "brak", leaves the object's status as it was.
				sapInterfaceObject.setsStatus("ERROR");
			}
		}
	}

	/**
	 * Metoda uzupelnia dane faktury wysylanej do SAP na podstawie danych kontekstu procesu.
	 * Bledy walidacji sa dopisywane do komentarzy obiektu interfejsu.
	 * 
	 * @param sapInterfaceObject
	 * @param processContextMap
	 * @param czyAgri
	 * @return uzupelniona faktura
	 */
	private static Faktura uzupelnijDaneFaktury(SAPInterfaceObjectR sapInterfaceObject, 
			Map<String, Object> processContextMap, boolean czyAgri) {
		
		//dane ogolne		
		String DataFaktury = (String) processContextMap.get("data_wystawienia_faktury");
		// Context values are cast straight to String outside the try block below. A value of
		// another type throws ClassCastException, which leaves this method and is handled by
		// Faktura's catch.
		String Dostawca = (String) processContextMap.get("nr_dostawcy_sap");
		String FormaPlatnosci = (String) processContextMap.get("forma_platnosci");
		String JednGosp = (String) processContextMap.get("jednostka_gospodarcza");
		String KodPoczt = (String) processContextMap.get("kod_pocztowy");
		String Korekta = (String) processContextMap.get("typ_faktury");
		String Kraj = (String) processContextMap.get("kraj");
		String sDzialanie = (String) processContextMap.get("dzialanie");		
		
		// Both amounts must be Double. A null in either one throws NullPointerException when the
		// subtraction unboxes it, again outside the try block.
		Double dKwotaBrutto = (Double) processContextMap.get("wartosc_brutto");
		Double dKwotaNetto = (Double) processContextMap.get("wartosc_netto");		
		// VAT is derived as gross minus net. For example, 123.00 - 100.00 gives 23.0, while 1.23 -
		// 1.00 gives 0.22999999999999998 in double arithmetic; the rounding below turns that into
		// 0.23.
		Double dKwotaVAT = dKwotaBrutto - dKwotaNetto;
		
		//eliminacja problemu - precyzja typu double 
		int decimalPlace = 2;
		// All three amounts are rounded HALF_UP to two decimal places through BigDecimal. For
		// example, 0.22999999999999998 becomes 0.23 and 10.005 becomes 10.01 (or 10.0 if the
		// double is stored just below 10.005).
		BigDecimal bd = new BigDecimal(dKwotaVAT.doubleValue());
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		dKwotaVAT=bd.doubleValue();
		
		BigDecimal bd2 = new BigDecimal(dKwotaBrutto.doubleValue());
		bd2 = bd2.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		dKwotaBrutto=bd2.doubleValue();
		
		BigDecimal bd3 = new BigDecimal(dKwotaNetto.doubleValue());
		bd3 = bd3.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		dKwotaNetto=bd3.doubleValue();
		
		// Double-to-String conversion keeps a single trailing zero, so 100.00 becomes "100.0".
		// Values of 10,000,000 or more use E notation, so 12345678.9 becomes "1.23456789E7". This
		// text is what the number checks and type setters below receive.
		String KwotaBrutto = String.valueOf(dKwotaBrutto);
		String KwotaNetto = String.valueOf(dKwotaNetto);
		String KwotaVAT = String.valueOf(dKwotaVAT);
		
		String Miasto = (String) processContextMap.get("miasto");
		String NazwaDostawcy = (String) processContextMap.get("nazwa_dostawcy");
		String NIP = (String) processContextMap.get("nip_dostawcy_sap");
		String NrFakturyMPM = (String) processContextMap.get("nr_faktury");
		String NrZamowienia = (String) processContextMap.get("t1_nr_zamowienia");
		String NrRefFaktury = (String) processContextMap.get("nr_faktury_korygowanej");
		String Ulica = (String) processContextMap.get("ulica");
		String Waluta = (String) processContextMap.get("waluta");
		String WarunkiPlatnosci = (String) processContextMap.get("warunek_platnosci");
		String Zaliczka = "";
		
		//dane na konkretnych pozycjach faktury			
		String KontoKG = (String) processContextMap.get("t4_konto_kg");
		String Dekretacja = (String) processContextMap.get("t4_dekretacja");
		
		String NrMaterialu = (String) processContextMap.get("t4_nr_materialu");
		String Numer;
		
		// In Agri mode the number comes from t4_numer and is later routed to an MPK, PSP element
		// or CO order by decree group. Otherwise t4_numer_mpk is always sent as the MPK number.
		if (czyAgri) {
			Numer = (String) processContextMap.get("t4_numer");
		}
		else {
			Numer = (String) processContextMap.get("t4_numer_mpk");
		}
		
		String Ilosc = (String) processContextMap.get("t4_nowa_ilosc");
		String WartoscNetto = (String) processContextMap.get("t4_nowa_wartosc_netto");
		String KodPodatku = (String) processContextMap.get("t4_nowy_kod_podatku");
		
		//jednostka pobierana z materialu
		String JednostkaMaterialu = (String) processContextMap.get("t4_jednostka_materialu");

		//dane pobierane z nagłówka faktury
		String DataWplywuFaktury = (String) processContextMap.get("data_wplywu_faktury");
		
		//dane pochodzace z pozycji faktury
		String LiniaZamowienia = (String) processContextMap.get("t4_linia_zamowienia");
		
		//dane faktury do metod pef
		String DataSprzedazy = (String) processContextMap.get("data_sprzedazy");
		String WeryfikacjaPodatkowa = (String) processContextMap.get("weryfikacja_podatkowa");		
		String NrFakturySAP = (String) processContextMap.get("nr_faktury_sap");
		String RokFiskalny = (String) processContextMap.get("rok_fiskalny");
		
		//dane na pozycjach faktury do metod pef
		String LiniaFaktury = (String) processContextMap.get("t4_linia_faktury");
		String Zamowienie = (String) processContextMap.get("t4_zamowienie");
		
		//Typ faktury
		String TypFaktury = (String) processContextMap.get("typ_faktury");
		
		//status linii - do sprawdzenia czy jest roznica decyzji
		String StatusLinii = (String) processContextMap.get("t4_status_linii");
		
		//wybor procesu - informacja o dalszych dzialaniach
		String WyborProcesu = (String) processContextMap.get("wybor_procesu");
		
		// The key is read exactly as spelled. The id is used to fetch history notes and to resolve
		// the attached orders further down.
		String sProcessId = (String) processContextMap.get("ProccessId");
		log.debug("ProcessId: "+sProcessId);
				
		boolean bStatusLinii = true;
		// The employee-charge check is enabled only when the line-status list contains a
		// separator. "Obciąż pracownika" on its own disables it, while "Obciąż pracownika;"
		// enables it.
		if ((StatusLinii == null) || (StatusLinii.indexOf(";") == -1)) {
			bStatusLinii = false;
		}
		
		Faktura faktura = 
				new Faktura();
		
		// Validation messages are collected here as "\nField: message" and added as one comment in
		// the finally block. A failed field is simply left unset and does not change the status.
		StringBuffer sb = new StringBuffer();
		
		String sTempMessage = "";
		String sPattern = "yyyy-MM-dd";
		
		log.debug("Uzupelniam dane naglowkowe faktury");
		
		try {
			log.debug(sDzialanie);		
		
			//Logika zwiazana z przekazywaniem zmiennych
			String StatusFaktury = SAPInterfaceVariableFakturaRozbiezna.setStatusFaktury(TypFaktury, sDzialanie, NrFakturySAP);
			// DataCheck returns an empty string for a valid value and a message otherwise. For
			// status, SAP invoice number and fiscal year, an invalid value is silently omitted
			// without any message. A null StatusFaktury throws at the "10" comparison below and is
			// caught as ERROR.
			if ((sTempMessage = DataCheck.isValidString(StatusFaktury)).equals(""))
				faktura.setStatus(StatusFaktury);

			if ((sTempMessage = DataCheck.isValidString(NrFakturySAP)).equals(""))
				faktura.setNrFakturySAP(NrFakturySAP);	
			if ((sTempMessage = DataCheck.isValidString(RokFiskalny)).equals(""))
				faktura.setRokFiskalny(RokFiskalny);
			
			// Status "10" skips all remaining header, order and position data, so only the status,
			// SAP invoice number and fiscal year are sent.
			if (!StatusFaktury.equals("10")) {
				log.debug(DataFaktury);			
				if ((sTempMessage = DataCheck.isValidDate(DataFaktury, sPattern)).equals("")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern); 
					Date data_faktury_date = dateFormat.parse(DataFaktury);
					log.debug("DataFaktury: "+DataFaktury);
					faktura.setDataFaktury(data_faktury_date);
				}
				else {
					sb.append("\nData faktury: ");
					sb.append(sTempMessage);
				}
						
				log.debug(DataWplywuFaktury);			
				// Unlike the invoice date, the receipt and sale dates are parsed without
				// validation. A null or malformed value throws, the catch marks the object ERROR,
				// and the rest of the mapping is abandoned.
				SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern); 
				Date data_wplywu_date = dateFormat.parse(DataWplywuFaktury);
				log.debug("DataWplywuFaktury: "+DataWplywuFaktury);
				faktura.setDataWplywu(data_wplywu_date);
				
				log.debug(DataSprzedazy);			
				SimpleDateFormat dateFormat1 = new SimpleDateFormat(sPattern); 
				Date data_sprzedazy_date = dateFormat1.parse(DataSprzedazy);
				log.debug("DataSprzedazy: "+DataSprzedazy);
				faktura.setDataSprzedazy(data_sprzedazy_date);
			
				log.debug(WeryfikacjaPodatkowa);
				
				//notki przeniesione z historii
				String sNota = SAPComments.sendCommentsToSAP(sProcessId);
				
				log.debug("Komentarze: "+sNota);			
				if ((sTempMessage = DataCheck.isValidString(sNota)).equals("")) {
					faktura.setNota(sNota);
				}
				else {
					sb.append("\nNota: ");
					sb.append(sTempMessage);
				}	
				
				log.debug(Dostawca);
				
				boolean czyMamKodSAPDostawcy = false;
				// A valid supplier code is always sent. The address block below is skipped only
				// when the code is non-empty and differs from the one-off supplier number returned
				// by P0039Tools.
				if ((sTempMessage = DataCheck.isValidString(Dostawca)).equals("")) {
					faktura.setDostawca(Dostawca);
					
					//dostawca jednorazowy sa inne parametry niz dostawczy zarejestrowany w SAP
					String sDostawcaJednorazowy = P0039Tools.pobierzNumerDostawcyJednorazowego();
					if ((!Dostawca.equals("")) && (!Dostawca.equals(sDostawcaJednorazowy))) {
						log.debug("Mam kod dostawcy SAP - nie wysylam danych o dostawcy");
						czyMamKodSAPDostawcy = true;
					}
				}
				else {
					sb.append("\nDostawca: ");
					sb.append(sTempMessage);	
				}
				
				// This runs for a one-off supplier or an invalid supplier code. Each address field
				// is then validated and sent on its own.
				if (!czyMamKodSAPDostawcy) {					
					log.debug(KodPoczt);
					if ((sTempMessage = DataCheck.isValidString(KodPoczt)).equals("")) {				
						faktura.setKodPoczt(KodPoczt);
					}
					else {
						sb.append("\nKodPoczt: ");
						sb.append(sTempMessage);
					}
					
					log.debug(Kraj);
					if ((sTempMessage = DataCheck.isValidString(Kraj)).equals("")) {				
						// A country is accepted only when the lookup returns exactly the input
						// string. Any other returned text is treated as the error message.
						if((sTempMessage = SelectMethods.pobierzKraj(Kraj)).equals(Kraj)){
							faktura.setKraj(Kraj);
						}
						else {
							sb.append("\nKraj: ");
							sb.append(sTempMessage);
						}
					}
					else {
						sb.append("\nKraj: ");
						sb.append(sTempMessage);
					}
					
					
					log.debug(Miasto);
					if ((sTempMessage = DataCheck.isValidString(Miasto)).equals("")) {				
						faktura.setMiasto(Miasto);
					}
					else {
						sb.append("\nMiasto: ");
						sb.append(sTempMessage);
					}
					
					log.debug(NazwaDostawcy);
					if ((sTempMessage = DataCheck.isValidString(NazwaDostawcy)).equals("")) {				
						faktura.setNazwaDostawcy(NazwaDostawcy);
					}
					else {
						sb.append("\nNazwaDostawcy: ");
						sb.append(sTempMessage);
					}
					
					log.debug(NIP);
					if ((sTempMessage = DataCheck.isValidString(NIP)).equals("")) {
						//usuwam "-" jesli jest wpisane
						NIP = NIP.replace("-", "");
						
						// Hyphens are stripped before sending, so "123-456-78-90" becomes
						// "1234567890".
						faktura.setNIP(NIP);
					}
					else {
						sb.append("\nNIP: ");
						sb.append(sTempMessage);
					}
					
					log.debug(Ulica);
					if ((sTempMessage = DataCheck.isValidString(Ulica)).equals("")) {				
						faktura.setUlica(Ulica);
					}
					else {
						sb.append("\nUlica: ");
						sb.append(sTempMessage);
					}
				}
				else {
					//przy mam kod dostawcy, czesc danych nie wysylam do SAP
					faktura.setKodPoczt("");
					faktura.setKraj("");
					faktura.setMiasto("");
					faktura.setNazwaDostawcy("");
					faktura.setNIP("");
					faktura.setUlica("");
				}
				
				//stawka VAT nie jest wykorzystywana wiec ja usuwam
				faktura.setStawkaVAT("");
				
				log.debug(FormaPlatnosci);
				// The payment form is accepted when the lookup returns the same text, ignoring
				// case. Otherwise the returned text is recorded as the error message.
				if ((sTempMessage = DataCheck.isValidString(FormaPlatnosci)).equals("")) {
					//sprawdzam czy przemapowanie jest ok
					if (!(sTempMessage = SelectMethods.pobierzFormePlatnosci(FormaPlatnosci)).equalsIgnoreCase(FormaPlatnosci)) {
						sb.append("\nForma płatności: ");
						sb.append(sTempMessage);
					}
					else {
						faktura.setFormaPlatnosci(FormaPlatnosci);
					}
				}
				else {
					sb.append("\nForma płatności: ");
					sb.append(sTempMessage);
				}
				
				log.debug(JednGosp);
				if ((sTempMessage = DataCheck.isValidString(JednGosp)).equals("")) {
					//pobieram 4 pierwsze znaki, poniewaz czasami jest dluzsza nazwa
					if (JednGosp.length() >= 4) {
						// Only the first four characters are kept, so "ABCD Oddział" becomes
						// "ABCD". Values shorter than four characters are kept whole. The lookup
						// below then compares the result exactly, with case mattering.
						JednGosp = JednGosp.substring(0, 4);
					}
					
					if ((sTempMessage = SelectMethods.pobierzJednGosp(JednGosp)).equals(JednGosp)) {
						faktura.setJednGosp(JednGosp);
					}
					else {
						sb.append("\nJednGosp: ");
						sb.append(sTempMessage);
					}
				}
				else {
					sb.append("\nJednGosp: ");
					sb.append(sTempMessage);
				}
				
				log.debug(Korekta);
				if ((sTempMessage = DataCheck.isValidString(Korekta)).equals("")) {
					// The correction flag is built from the same typ_faktury value that is read as
					// TypFaktury.
					Korekta_type1 korektaType1 = SAPInterfaceVariableFakturaRozbiezna.setKorektaType1(Korekta);
					faktura.setKorekta(korektaType1);
				}
				else {
					sb.append("\nKorekta: ");
					sb.append(sTempMessage);
				}
				
				log.debug(KwotaBrutto);
				if ((sTempMessage = DataCheck.isValidNumber(KwotaBrutto)).equals("")) {
					
					//Logika zwiazana z przekazywaniem zmiennych
					String sTMessage[] = new String[1];
					// The setter reports problems through a one-element array. A slot left null
					// means success; any text in it is the error message. Net amount, VAT,
					// position net value and the employee amount follow the same rule.
					KwotaBrutto_type1 bruttoType1 = SAPInterfaceVariableFakturaRozbiezna.setBruttoType1(sTMessage,
							KwotaBrutto);
					
					if (sTMessage[0] == null)
						faktura.setKwotaBrutto(bruttoType1);
					else {
						sb.append("\nKwotaBrutto: ");
						sb.append(sTMessage[0]);
					}
				}
				else {
					sb.append("\nKwotaBrutto: ");
					sb.append(sTempMessage);
				}
				
				log.debug(KwotaNetto);
				if ((sTempMessage = DataCheck.isValidNumber(KwotaNetto)).equals("")) {
					
					//Logika zwiazana z przekazywaniem zmiennych
					String sTMessage[] = new String[1];
					KwotaNetto_type1 nettoType1 = SAPInterfaceVariableFakturaRozbiezna.setNettoType1(sTMessage,
							KwotaNetto);
					
					if (sTMessage[0] == null)
						faktura.setKwotaNetto(nettoType1);
					else {
						sb.append("\nKwotaNetto: ");
						sb.append(sTMessage[0]);
					}
				}
				else {
					sb.append("\nKwotaNetto: ");
					sb.append(sTempMessage);
				}
				
				log.debug(KwotaVAT);
				if ((sTempMessage = DataCheck.isValidNumber(KwotaVAT)).equals("")) {
					
					//Logika zwiazana z przekazywaniem zmiennych
					String sTMessage[] = new String[1];
					KwotaVAT_type1 vatType1 = SAPInterfaceVariableFakturaRozbiezna.setVatType1(sTMessage,
							KwotaVAT);
					
					if (sTMessage[0] == null)
						faktura.setKwotaVAT(vatType1);
					else {
						sb.append("\nKwotaVAT: ");
						sb.append(sTMessage[0]);
					}
				}
				else {
					sb.append("\nKwotaVAT: ");
					sb.append(sTempMessage);
				}
				
				log.debug(NrFakturyMPM);
				if ((sTempMessage = DataCheck.isValidString(NrFakturyMPM)).equals("")) {
					faktura.setNrFakturyMPM(NrFakturyMPM);
				}
				else {
					sb.append("\nNrFakturyMPM: ");
					sb.append(sTempMessage);
				}
				
				
				log.debug(NrRefFaktury);
				if ((sTempMessage = DataCheck.isValidString(NrRefFaktury)).equals("")) {
					faktura.setRefNrFaktury(NrRefFaktury);
				}
				else {
					sb.append("\nNrRefFaktury: ");
					sb.append(sTempMessage);
				}
				
				log.debug(Waluta);
				if ((sTempMessage = DataCheck.isValidString(Waluta)).equals("")) {
					faktura.setWaluta(Waluta);
				}
				else {
					sb.append("\nWaluta: ");
					sb.append(sTempMessage);
				}
				
				log.debug(WarunkiPlatnosci);
				if ((sTempMessage = DataCheck.isValidString(WarunkiPlatnosci)).equals("")) {
					faktura.setWarunkiPlatnosci(WarunkiPlatnosci);
				}
				else {
					sb.append("\nWarunkiPlatnosci: ");
					sb.append(sTempMessage);
				}
				
				//na razie nie wysylamy wartości (dodatkowy element "Zaliczka")
				log.debug(Zaliczka);
				if ((sTempMessage = DataCheck.isValidString(Zaliczka)).equals("")) {				
					//Logika zwiazana z przekazywaniem zmiennych
					Zaliczka_type1 zaliczkaType1 = SAPInterfaceVariableFakturaRozbiezna.setZaliczkaType1(Zaliczka, WyborProcesu);
					faktura.setZaliczka(zaliczkaType1);
				}
				else {
					sb.append("\nZaliczka: ");
					sb.append(sTempMessage);
				}
				
				// A null order list throws on the equals call below and is caught as ERROR. A
				// non-empty list is replaced by whatever getAddOrders returns for this process id.
				log.debug("zamowienia podpiete do etapu wyjasniania: "+NrZamowienia);
				//ustawienie kontekstu z bierzacym wyborem zamowien
				if(!NrZamowienia.equals("")){
					NrZamowienia = SAPInterfaceVariableFakturaRozbiezna.getAddOrders(sProcessId, NrZamowienia);
					log.debug("Zamówienia podpiete na etapie wyjasnienia: "+ NrZamowienia);
				}
				else{
					log.debug("Brak zamowien podpietych na etapie wyjasnienia rozbieznosci");
				}
				// Splitting with limit -1 keeps trailing empty entries. For example, "A;B;" gives
				// three entries, with an empty last one, and "" gives one empty entry. An empty
				// entry is sent without a number and adds a validation message.
				String Zamowienia[] = NrZamowienia.split(";",-1);
				
				int iZamSize = Zamowienia.length;	
				Zamowienia_type0 type0 = 
						new Zamowienia_type0();
				
				for (int i=0; i<iZamSize; i++){
					Zamowienie_type0 param = 
						new Zamowienie_type0();
					log.debug(Zamowienia[i]);
					
					if ((sTempMessage = DataCheck.isValidString(Zamowienia[i])).equals("")) {
						param.setNr_zamowienia(Zamowienia[i]);			
					}
					else {
						sb.append("\nNrZamowienia: ");
						sb.append(sTempMessage);
					}
					//jesli numer zamówienia jest wpisany ustawiam pozycję zamówienia na 0
					if(!NrZamowienia.equals("")){
						// Whenever the overall list is non-empty, every entry, including an empty
						// one, gets order line "00000".
						param.setPoz_zamow("00000");
					}
					
					type0.addZamowienie(param);
				}
				faktura.setZamowienia(type0);
				
				log.debug("Sprawdzam dane z pozycji faktury ");
					
				Pozycje_type1 type1 = 
					new Pozycje_type1();
				
				log.debug("KontoKG: "+KontoKG);
				log.debug("Dekretacja: "+Dekretacja);			
				log.debug("NrMaterialu: "+NrMaterialu);
				log.debug(Ilosc);
				log.debug(WartoscNetto);
				log.debug(KodPodatku);				
				log.debug("Numer: "+Numer);
				log.debug(JednostkaMaterialu);
				log.debug(LiniaZamowienia);
				log.debug(LiniaFaktury);
				log.debug(Zamowienie);
				log.debug(StatusLinii);
				
				// Each position field is a ';'-separated list, and all lists are read in parallel
				// by index j. The loop runs over the quantity list, so any shorter list throws
				// ArrayIndexOutOfBoundsException and any null list throws at its split. Either
				// error is caught as ERROR.
				String kontoKG[] = KontoKG.split(";", -1);
				String dekretacja[] = Dekretacja.split(";", -1);
				String nrMaterialu[] = NrMaterialu.split(";", -1);			
				String ilosc[] = Ilosc.split(";", -1);
				String wartoscNetto[] = WartoscNetto.split(";", -1);
				String kodPodatku[] = KodPodatku.split(";", -1);
				String nrMPKZlecPSP[] = Numer.split(";", -1);
				String jednostkaMaterialu[] = JednostkaMaterialu.split(";", -1);
				String liniaZamowienia[] = LiniaZamowienia.split(";", -1);
				String liniaFaktury[] = LiniaFaktury.split(";", -1);
				String zamowienia[] = Zamowienie.split(";", -1);
				// Only the status list tolerates null, and it is read only when bStatusLinii is
				// true, which already guarantees it is non-null.
				String statusLinii[] = (StatusLinii != null) ? StatusLinii.split(";", -1) : new String[0];
				
				Double dWartoscNetto;
				double dSuma = 0;
				
				int iSize = 0;
				if (ilosc != null && !ilosc.equals("")) {
					iSize = ilosc.length;
				}			
				
				log.debug("Sprawdzam liczbe pozycji: ");
				log.debug(iSize);
								
				for (int j=0; j<iSize; j++) {	
					
					// An invalid quantity that is empty is replaced with "0.0" so it can be parsed
					// below. Any other invalid text is only logged, and the BigDecimal constructor
					// then throws and marks the object ERROR.
					if ((sTempMessage = DataCheck.isValidNumber(ilosc[j])).equals("")) {
						log.debug(ilosc[j]);
					}
					else {
						if (ilosc[j].equals("")) {
							ilosc[j] = "0.0";
						}
						log.debug(sTempMessage);
					}
					
					log.debug(wartoscNetto[j]);
					if ((sTempMessage = DataCheck.isValidNumber(wartoscNetto[j])).equals("")) {
						log.debug(wartoscNetto[j]);
					}
					else {
						if (wartoscNetto[j].equals("")) {
							wartoscNetto[j] = "0.0";
						}
						log.debug(sTempMessage);
					}	
					
					// The zero test uses values rounded to two decimal places. A quantity of
					// "0.004" with a net value of "0.001" rounds to 0 and 0, so that position is
					// dropped.
					BigDecimal bdilosc = new BigDecimal(ilosc[j]);
					bdilosc = bdilosc.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
					Double dIlosc = bdilosc.doubleValue();
					
					
					BigDecimal bdWartoscNetto = new BigDecimal(wartoscNetto[j]);
					bdWartoscNetto = bdWartoscNetto.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);;
					Double dWartoscNetto1 = bdWartoscNetto.doubleValue();
					
					log.debug("Sprawdzam czy ilosc i wartosc netto sa rozne od zera: "+dIlosc +" - "+dWartoscNetto1);			
					// A position is dropped only when both values are zero. A zero quantity with a
					// non-zero net value is still sent.
					if (dIlosc == 0 && dWartoscNetto1 == 0) {
						log.debug("nie wysylam tej pozycji gdyz ilosc i wartosc netto sa rowne zero");							
					}
					else {
					
						log.debug("Znaleziono dane na pozycjach - uzupelniam pozycje faktury");
						Pozycja_type1 pozycjaType1 = new Pozycja_type1();					
																	
						//Logika zwiazana z przekazywaniem zmiennych
						log.debug(ilosc[j]);
						
						// The quantity is sent with three decimal places, rounded from the raw
						// text. "2.5" becomes "2.500" and "1.23456" becomes "1.235".
						BigDecimal bdILOSC = new BigDecimal(ilosc[j]);
						bdILOSC = bdILOSC.setScale(3, BigDecimal.ROUND_HALF_UP);
						String silosc = bdILOSC.toString();
						
						Ilosc_type3 iloscType3 = 
							SAPInterfaceVariableFakturaRozbiezna.setIloscTypeFaktury(silosc);
						pozycjaType1.setIlosc(iloscType3);
						
						log.debug(wartoscNetto[j]);
						String sTMessage[] = new String[1];
						
						String sWartoscNetto = wartoscNetto[j];
						// A negative net value is sent as its absolute value, taken from the
						// two-decimal rounding, while a non-negative value keeps its raw text.
						// "-10.005" is sent as "10.01", but "10.005" is sent as "10.005".
						if (dWartoscNetto1 < 0) {
							double dWartoscTemp = Math.abs(dWartoscNetto1);
							sWartoscNetto = String.valueOf(dWartoscTemp);
							log.debug("wartosc netto po zmianie znaku "+sWartoscNetto);
						}
						
						Wart_netto_type3 wartNettoType3 = 
							SAPInterfaceVariableFakturaRozbiezna.setWartoscNetto(sTMessage, sWartoscNetto);
						
						if (sTMessage[0] == null)
							pozycjaType1.setWart_netto(wartNettoType3);
						else {
							sb.append("\nWartoscNetto: ");
							sb.append(sTMessage[0]);
						}
											
						//ustawianie operacji na + lub -
						if (TypFaktury.equalsIgnoreCase("korekta")) {
							if (dWartoscNetto1 < 0) {
								log.debug("Ustawiam operacje na -");
								pozycjaType1.setOperacja("-");
							}
							else {
								log.debug("Ustawiam operacje na +");
								pozycjaType1.setOperacja("+");
							}
						}
						
						log.debug(zamowienia[j]);
						if ((sTempMessage = DataCheck.isValidString(zamowienia[j])).equals("")) {
							pozycjaType1.setNr_zamowienia(zamowienia[j]);
						}
						else {
							sb.append("\nNrZamowienia: ");
							sb.append(sTempMessage);
						}
						
						if ((sTempMessage = DataCheck.isValidString(liniaZamowienia[j])).equals("")) {
							pozycjaType1.setPoz_zamow(liniaZamowienia[j]);
						}
						else {
							sb.append("\nNrZamowienia: ");
							sb.append(sTempMessage);
						}
						
						log.debug(liniaFaktury[j]);
						if ((sTempMessage = DataCheck.isValidString(String.valueOf(liniaFaktury[j]))).equals("")) {
							pozycjaType1.setNr_poz_fakt(liniaFaktury[j]);
						}
						else {
							sb.append("\nNrPozycjiFaktury: ");
							sb.append(sTempMessage);
						}
						
						log.debug(kontoKG[j]);
						if ((sTempMessage = DataCheck.isValidString(kontoKG[j])).equals("")) {
							pozycjaType1.setKonto_kg(kontoKG[j]);
						}
						else {
							sb.append("\nKontoKG: ");
							sb.append(sTempMessage);
						}
						
						log.debug(dekretacja[j]);
						if ((sTempMessage = DataCheck.isValidString(dekretacja[j])).equals("")) {
							pozycjaType1.setDekretacja(dekretacja[j]);
						}
						else {
							sb.append("\nDekretacja: ");
							sb.append(sTempMessage);
						}
						
						log.debug(nrMaterialu[j]);
						if ((sTempMessage = DataCheck.isValidString(nrMaterialu[j])).equals("")) {
							pozycjaType1.setNr_materialu(nrMaterialu[j]);
						}
						else {
							sb.append("\nMaterial: ");
							sb.append(sTempMessage);
						}
						
						log.debug(jednostkaMaterialu[j]);
						if ((sTempMessage = DataCheck.isValidString(jednostkaMaterialu[j])).equals("")) {
							pozycjaType1.setJednostka(jednostkaMaterialu[j]);
						}
						else {
							sb.append("\nJednostkaMaterialu: ");
							sb.append(sTempMessage);
						}
						
						// In Agri mode the decree group from AgriTools decides where the number
						// goes: MPK, PSP element or CO order. For any other group none of the
						// three is set, and no message is added.
						if (czyAgri) {
							if ((sTempMessage = DataCheck.isValidString(nrMPKZlecPSP[j])).equals("")) {
								
								String grupa_dekretacji = AgriTools.getGrupaDekretacji(dekretacja[j]);
								
								if (grupa_dekretacji.equals("MPK")) {
									pozycjaType1.setNr_MPK(nrMPKZlecPSP[j]);
								}
								else if (grupa_dekretacji.equals("Element PSP")) {
									pozycjaType1.setElementPSP(nrMPKZlecPSP[j]);
								}							
								else if (grupa_dekretacji.equals("Zlecenie CO")) {
									pozycjaType1.setZlecenieCO(nrMPKZlecPSP[j]);
								}
							}
							else {
								sb.append("\nNr: ");
								sb.append(sTempMessage);
							}			
						}
						else {
							if ((sTempMessage = DataCheck.isValidString(nrMPKZlecPSP[j])).equals("")) {
								pozycjaType1.setNr_MPK(nrMPKZlecPSP[j]);			
							}
							else {
								sb.append("\nNr MPK: ");
								sb.append(sTempMessage);
							}
						}
						
						log.debug(kodPodatku[j]);
						if ((sTempMessage = DataCheck.isValidString(kodPodatku[j])).equals("")) {
							pozycjaType1.setKod_podatku(kodPodatku[j]);
						}
						else {
							sb.append("\nKodPodatku: ");
							sb.append(sTempMessage);
						}
						
						//kontrola sumy poszczegolnych pozycji obciazajacych pracownika
						if (bStatusLinii && statusLinii[j].equals("Obciąż pracownika")) {
							dWartoscNetto = Double.valueOf(wartoscNetto[j]);
							dSuma = dSuma + dWartoscNetto;
							
							log.debug("Sprawdzam sume kwot przeksiegowana na pracownika: "+dSuma+" - "+dWartoscNetto);
						}
						
						type1.addPozycja(pozycjaType1);
					}					
				}
				
				log.debug(iSize);
				if (iSize > 0) {
					log.debug("dodaje pozycje na fakturze");
					faktura.setPozycje(type1);
				}
				else {
					log.debug("nie wysylam pozycji faktury - brak danych na pozycjach faktury");
				}
				
				//dane dla faktur typu gotowka
				log.debug(" sprawdzam czy jest to faktura gotowkowa (typ platnosci G lub V): "+FormaPlatnosci);
				// Cash-type invoices use payment form G or V, in any case. A null payment form
				// throws here and is caught as ERROR.
				if (FormaPlatnosci.equalsIgnoreCase("G") ||
						FormaPlatnosci.equalsIgnoreCase("V") ){
					
					// The employee number is derived from the order list after it was replaced by
					// getAddOrders above.
					String NrPracownikaSAP = SAPInterfaceVariableFakturaRozbiezna.setNrPracownika(NrZamowienia);
					
					log.debug("wysylam dodatkowe dane do faktury gotowkowej");
					faktura.setNrPracownika(NrPracownikaSAP);
					
					//Logika zwiazana z przekazywaniem zmiennych
					String sTMessage[] = new String[1];
					// The amount charged to the employee is the rounded gross amount text, not the
					// net amount.
					KwotaNaPracownika_type1 nrpracownikaType1 = 
						SAPInterfaceVariableFakturaRozbiezna.setKwotaNaPracownika(sTMessage, KwotaBrutto);
					
					if (sTMessage[0] == null) {
						log.debug(KwotaNetto);
						faktura.setKwotaNaPracownika(nrpracownikaType1);
					}	
					else {
						sb.append("\nKwotaNaPracownika: ");
						sb.append(sTMessage[0]);
					}
				}		
			}
			
		}
		catch (Exception e) {
			// An exception stops the mapping at the point where it happened. The partly filled
			// invoice is still returned, but the ERROR status stops Faktura from sending it.
			log.error(e.getMessage(), e);
			sapInterfaceObject.setsStatus("ERROR");
			sapInterfaceObject.addComments(e.getMessage());
		}
		finally {
			log.debug(sb.toString());
			// Validation messages collected before an exception are still added as a comment.
			if (sb.length() != 0) {				
				sapInterfaceObject.addComments(sb.toString());
			}
		}
		
		// Always returns a non-null invoice, even after an error.
		return faktura;
	}
}
