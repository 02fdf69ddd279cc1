/*
 * Builds an invoice request from a workflow process's variables, sends it through a generated
 * web-service client stub, and records the outcome on a SAPInterfaceObjectF. Faktura is the entry
 * point. It sets timeouts and authentication on the stub, then calls uzupelnijDaneFaktury to fill
 * the request. It sends the request only if the object's status is still empty afterwards, and
 * passes the reply to displayResponse. The methods share no fields; they work through the
 * SAPInterfaceObjectF, on which they set the status, comments, invoice number, fiscal year and
 * line-number string. Field validation problems are gathered as comment text, while exceptions
 * mark the object as ERROR.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.SAPDataTable.TableMethods.SelectMethods;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPComments;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceTools;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceVariableFaktura;
import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
* Klasa wysylajaca i obslugujaca odpowiedz z webservice'u faktury
*/

public class Faktury{
	private static Logger log = Logger.getLogger(Faktury.class);

	/**
	 * Sends one invoice and leaves its outcome on sapInterfaceObject. The context map must hold
	 * the keys that uzupelnijDaneFaktury reads. Any exception raised here or in the helpers it
	 * calls is caught below. The catch sets ERROR status, adds a comment and rethrows. Validation
	 * problems that only add comments do not make this method throw.
	 */
	public static String Faktura(SAPInterfaceObjectF sapInterfaceObject,Map<String, Object> processContextMap, String sProcessId, String sActivityId, boolean czyAgri) throws Exception{
		String sResponse = "";
		try{
		log.trace("******************* WEBSERVICE - FAKTURY **************************");
		//tworzenie klienta webservice
		IF_MPM_FAKTURA_OUTServiceStub stub = new IF_MPM_FAKTURA_OUTServiceStub();

		//pobranie wartosci timeout
		ProcessDataService pds = (ProcessDataService)SpringContext.getBean(ProcessDataService.class);
		// The overall call timeout is read from the process data store under process P0039, group
		// Faktury, key timeout. A null or empty value falls back to the default below.
		String sTimeout = pds.getProcessData("P0039", "Faktury", "timeout");
		
		log.debug("ustawiam time out na: "+sTimeout);
		//ustawienie parametru timeout
		if(sTimeout== null || sTimeout.equals("")){
			 // The default of 60000 is passed to setTimeOutInMilliSeconds below, so the call may
			 // take up to 60 seconds.
			 sTimeout = "60000";
			 
			log.debug("ustawiam time out na: "+sTimeout);
		}
		
		// A configured value that is not a whole number makes Long.valueOf throw
		// NumberFormatException. The outer catch then marks the object ERROR and rethrows, so the
		// service is never called.
		long timeOutInMilliSeconds = Long.valueOf( sTimeout );
        stub._getServiceClient().getOptions().setTimeOutInMilliSeconds( timeOutInMilliSeconds );
		
		//ustawianie parametrow socketu do soap
		//SO_TIMEOUT - czas oczekiwania (read) na dane z sieci
		try{
			// The socket read timeout comes from the Shark engine properties. It sits in its own
			// try so that a non-numeric value is only logged. The call then goes ahead with
			// whatever read timeout the stub already has. An empty or absent property sets
			// nothing.
			String HTTPWS_SO_TIMEOUT = Shark.getInstance().getProperties().getProperty("HTTPWS_SO_TIMEOUT");
			log.debug("HTTPWS_SO_TIMEOUT: "+HTTPWS_SO_TIMEOUT);
	        if(HTTPWS_SO_TIMEOUT != null && !HTTPWS_SO_TIMEOUT.equals(""))
	        	stub._getServiceClient().getOptions().setProperty("SO_TIMEOUT", Integer.parseInt(HTTPWS_SO_TIMEOUT) );
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
		
		//ustawianie parametrow socketu do soap
		//CONNECTION_TIMEOUT - czas na połączenie z serwerem
		try{
			// The connect timeout follows the same rule as the read timeout above. A parse failure
			// is logged and ignored, and an empty value leaves the stub's setting untouched.
			String HTTPWS_CONNECTION_TIMEOUT = Shark.getInstance().getProperties().getProperty("HTTPWS_CONNECTION_TIMEOUT");
			log.debug("HTTPWS_CONNECTION_TIMEOUT: "+HTTPWS_CONNECTION_TIMEOUT);
	        if(HTTPWS_CONNECTION_TIMEOUT != null && !HTTPWS_CONNECTION_TIMEOUT.equals(""))
	        	stub._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", Integer.parseInt(HTTPWS_CONNECTION_TIMEOUT) );
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}

		//logowanie
        log.debug("Pobieram uzytkownika do autoryzacji");
        // The authentication value from Zgloszenie.getAuthUser() is stored as a stub option under
        // this property key. It must be set before the call below, because the stub reads its
        // options when the request is made.
        stub._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", Zgloszenie.getAuthUser());
        log.debug("Pobieranie uzytkownika uzytkownika do autoryzacji - zakonczone");
        
	    // Set service parameters
		IF_MPM_FAKTURA_OUTServiceStub.FakturaREQ fakturaREQ = new IF_MPM_FAKTURA_OUTServiceStub.FakturaREQ();
		
	    log.debug("Rozpoczynam uzupelnianie danych faktury");
	    // Filling the request does not throw on bad field values; it appends them as comments. On
	    // an exception it sets ERROR and returns the partly filled object, so the status check
	    // below decides whether anything is sent.
	    IF_MPM_FAKTURA_OUTServiceStub.Faktura faktura = uzupelnijDaneFaktury(sapInterfaceObject, processContextMap, czyAgri);

	    log.debug("faktura: "+faktura);
		
		// Gate on the status being exactly the empty string. If ERROR was set by
		// uzupelnijDaneFaktury or before this method, the request is skipped and the method
		// returns normally without calling the service. A null status would throw
		// NullPointerException here, which the catch turns into ERROR.
		if(sapInterfaceObject.getsStatus().equals("")){
			fakturaREQ.setFakturaREQ(faktura);
		
			log.debug("Ustawianie parametrow zakonczone");

			log.debug("Proba wywolania  webservice - Faktury");
			//Wywolaj metode
			IF_MPM_FAKTURA_OUTServiceStub.FakturaRES response = stub.IF_MPM_FAKTURA_OUT(fakturaREQ);
			
			log.debug("Wywolanie webservice Faktury - zakonczone powodzeniem - przetwarzam odpowiedz");
			// displayResponse can still mark the object ERROR, for example when the reply has no
			// invoice number. It does this without throwing, so such a failure shows up only in
			// the status and comments.
			displayResponse(sapInterfaceObject, response);
			
			log.debug("Response: "+sResponse);
		}
		}catch( Exception e ){
            // Any failure, including a network or timeout fault from the stub call, ends here. The
            // status is set to ERROR before the message is recorded.
            sapInterfaceObject.setsStatus("ERROR");
            String sTempComments = e.getMessage();
            // The exception message is passed through SAPInterfaceTools.checkSAPResponse before it
            // becomes a comment, so the stored text is whatever that method returns for it.
            sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
            sapInterfaceObject.addComments(sTempComments);
            log.error(e.getMessage(), e);
            
            if(sResponse != null && !sResponse.equals("")){
            	sapInterfaceObject.addComments(sResponse);
            }
            
            // Only the message is carried over to the new exception. The original exception and
            // its stack trace survive only in the error log written just above.
            throw new Exception(e.getMessage());
        }finally{
        	if(sResponse != null && !sResponse.equals(""))
        		sapInterfaceObject.addComments(sResponse);
        }
		
		return sResponse;
	}
	/**************************************************************************************/
	/********************************* KOMENTARZE SAP *************************************/
	/**************************************************************************************/

	/*
	 * Metoda pobiera informacje zwrotna z SAP'a, obsluguje odpowiedz i dodaje komentarze zwrotne
	 * @param sapInterfaceObject Obiekt, do ktorego dodawane sa komentarze i dane faktury
     * @param response Obiekt zwrotny Response z SAP
     */
	private static void displayResponse(SAPInterfaceObjectF sapInterfaceObject,
			IF_MPM_FAKTURA_OUTServiceStub.FakturaRES response) {
        log.trace("************ displayResponse ***************");

        // sb gathers message lines from the reply, or a fixed lookup text when the reply is
        // missing. It is written out as a single comment in the finally block.
        StringBuffer sb = new StringBuffer();
        // These start as empty strings so that the finally block can normalise them even if
        // reading stops before they are assigned.
        String sNrFaktury = "";
        String sRokFiskalny = "";
        String sStatus = "";
		try{
		
        if(response!=null){
            // The outer object wraps the actual invoice reply. Each level is checked for null, and
            // each missing level has its own comment key.
            IF_MPM_FAKTURA_OUTServiceStub.Faktura_response response2 = response.getFakturaRES();
        	
            if(response2!=null){
                log.debug("Tworze komunikat zwrotny");
            
                sStatus = response2.getStatus();
                log.debug("Status: "+sStatus);
               

                log.debug("Nr faktury: "+sNrFaktury);
                sNrFaktury = response2.getNrFaktury();
                
                log.debug(response2.getOpis());
                // The fiscal year is kept for the object. Currency, payment terms and description
                // are only logged.
                sRokFiskalny = response2.getRokFiskalny();
                log.debug(response2.getStatus());
                log.debug(response2.getWaluta());
                log.debug(response2.getWarunkiPlatnosci());

                // Returned invoice lines are only written to the debug log. Nothing from them is
                // stored on the object.
                IF_MPM_FAKTURA_OUTServiceStub.Pozycje_type0 pozType0 = response2.getPozycje();
                
                if(pozType0 != null){
	                IF_MPM_FAKTURA_OUTServiceStub.Pozycja_type0 pozycjaType0[] = pozType0.getPozycja();
	                for(int i = 0; i < pozycjaType0.length; i++){
	                	IF_MPM_FAKTURA_OUTServiceStub.Pozycja_type0 pozycjaType0a = pozycjaType0[i];
	                	log.debug(pozycjaType0a.getDekretacja());
	                	log.debug(pozycjaType0a.getIlosc());
	                	log.debug(pozycjaType0a.getJednostka());
	                	log.debug(pozycjaType0a.getKod_podatku());
	                	log.debug(pozycjaType0a.getKonto_KG());
	                	log.debug(pozycjaType0a.getNr_materialu());
	                	log.debug(pozycjaType0a.getNr_MPK());
	                	log.debug(pozycjaType0a.getNr_pozycji());
	                	log.debug(pozycjaType0a.getNr_zamowienia());
	                	log.debug(pozycjaType0a.getOpis_materialu());
	                	log.debug(pozycjaType0a.getPoz_zamow());
	                	log.debug(pozycjaType0a.getStatus());
	                	log.debug(pozycjaType0a.getStatus_opis());
	                	log.debug(pozycjaType0a.getTekst_pozycji());
	                	log.debug(pozycjaType0a.getWart_netto());
	                }
                }

                log.debug("pobieram komunikaty SAP'owe");
                IF_MPM_FAKTURA_OUTServiceStub.Komunikaty_type0 komunikatyType0 = response2.getKomunikaty();
                if(komunikatyType0 != null){
                    // Each message is appended on its own line. These lines become the main
                    // comment that the user sees for a reply that was processed.
                    String sKomunikaty[] = komunikatyType0.getKomunikat();
                    if(sKomunikaty.length > 0 ){
                        for( String sKomunikat : sKomunikaty ){
                            log.debug(sKomunikat);
                            sb.append(sKomunikat);
                            sb.append("\n");
                        } 
                    }else{
                        log.debug("Brak komunikatów z systemu SAP");
                    }
           
                }else{
                    log.debug("Brak komunikatów zwrotnych z SAP");
                }
            }else{
                log.debug("Błąd przetwarzania - nieprawidłowy format odpowiedzi systemu SAP");
                // The inner reply object is missing. The comment text is whatever
                // CommentsMethods.getComments returns for key ws_fak_002.
                sb.append( CommentsMethods.getComments("ws_fak_002") );
            }
        }else{
           log.debug("Brak odpowiedzi z systemu SAP");
           // No reply object was returned at all. The comment text comes from key ws_fak_003.
           sb.append( CommentsMethods.getComments("ws_fak_003") );
        }
        
	     }finally{
			 // Runs on both success and failure. Collected messages are filtered through
			 // checkSAPResponse and added only if at least one line was gathered.
			 if(sb.length()>0){
		        	//dodaje komentarz
		            String sTempComments = sb.toString();
		            sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
		        	sapInterfaceObject.addComments( sTempComments );
			 }
	         
			 // Null, empty, or the literal text null in any letter case are all replaced by brak.
			 // For example, a reply with a null invoice number stores brak, and the check below
			 // then sets ERROR.
			 if( sNrFaktury == null || sNrFaktury.equals("") || sNrFaktury.equalsIgnoreCase("null"))
				 sNrFaktury = "brak";
			 if( sRokFiskalny == null || sRokFiskalny.equals("") || sRokFiskalny.equalsIgnoreCase("null"))
				 sRokFiskalny = "brak";
			 if( sStatus == null || sStatus.equals("") || sStatus.equalsIgnoreCase("null"))
				 sStatus = "brak";	     //dodaj komentarz z nr faktury i roku fiskalnego

			 // This comment is always added, even after a failure, so the comments always show the
			 // invoice number and fiscal year, or brak.
			 StringBuffer sb2 = new StringBuffer();
			 sb2.append(" \nNr faktury: ");
			 sb2.append(sNrFaktury);
			 sb2.append(" \nRok fiskalny: ");
			 sb2.append(sRokFiskalny);
			 sapInterfaceObject.addComments(sb2.toString());

			 // The values are stored after normalisation. Next, a missing invoice number or a
			 // reply status of ERROR (any letter case) marks the object as ERROR; any other status
			 // leaves it unchanged.
			 sapInterfaceObject.setNrFaktury(sNrFaktury);
			 sapInterfaceObject.setRokFiskalny(sRokFiskalny);
			 
	         //oznacza jako error jesli blad
	         if(sNrFaktury.equalsIgnoreCase("BRAK") || sStatus.equalsIgnoreCase("ERROR"))
	        	 sapInterfaceObject.setsStatus("ERROR");
	     }

	}
    
    /**
     * Metoda pobiera dane z Procesu i wypełnia nimi Obiekt Faktura, który jest wysyłany do SAP'a
     * @param processContextMap Mapa zmiennych procesu
     * @return IF_MPM_FAKTURA_OUTServiceStub.Faktura Obiekt Faktura dla SAP'a
     */
    private static IF_MPM_FAKTURA_OUTServiceStub.Faktura uzupelnijDaneFaktury(
    		SAPInterfaceObjectF sapInterfaceObject,
    		Map<String, Object> processContextMap,
    		boolean czyAgri
    		){
    	
    	// Everything up to the try block runs unprotected. A map value of the wrong type throws
    	// ClassCastException, which goes up to Faktura's catch rather than this method's, and
    	// nothing of the request is built.
    	String IdDokumentu = (String)processContextMap.get("id_dokumentu");
        String DataFaktury = (String)processContextMap.get("data_wystawienia_faktury");
        String Dostawca = (String)processContextMap.get("nr_dostawcy_sap");
        String FormaPlatnosci = (String)processContextMap.get("forma_platnosci");
        String JednGosp = (String)processContextMap.get("jednostka_gospodarcza");
        String KodPoczt = (String)processContextMap.get("kod_pocztowy");
        String Kraj = (String)processContextMap.get("kraj");
        // Both amounts must be non-null Double values. Otherwise the subtraction below throws
        // NullPointerException on unboxing.
        Double dKwotaBrutto = (Double)processContextMap.get("wartosc_brutto");
        Double dKwotaNetto  = (Double)processContextMap.get("wartosc_netto");
        // VAT is derived as gross minus net before any rounding. For example, gross 123.0 and net
        // 100.0 give 23.0.
        Double dKwotaVAT = (Double)(dKwotaBrutto) - (Double)(dKwotaNetto);

        int decimalPlace = 2;
        // new BigDecimal(double) takes the exact binary value, and HALF_UP then rounds it to 2
        // places. For example, a difference of 22.999999999999996 becomes 23.00, and 10.005 may
        // round either way depending on its binary form.
        BigDecimal bd = new BigDecimal(dKwotaVAT);
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        dKwotaVAT = bd.doubleValue();

        bd = new BigDecimal(dKwotaBrutto);
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        dKwotaBrutto = bd.doubleValue();

        bd = new BigDecimal(dKwotaNetto);
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        dKwotaNetto = bd.doubleValue();

        // String.valueOf(double) drops trailing zeros, so 23.00 becomes 23.0. Values of ten
        // million or more come out in exponent form, such as 1.0E7. These strings are what the
        // number checks and the SAPInterfaceVariableFaktura converters receive.
        String KwotaBrutto = String.valueOf(dKwotaBrutto);
        String KwotaNetto = String.valueOf(dKwotaNetto);
        String KwotaVAT = String.valueOf(dKwotaVAT);
        String Miasto = (String)processContextMap.get("miasto");
        String NazwaDostawcy = (String)processContextMap.get("nazwa_dostawcy");
        String NIP = (String)processContextMap.get("nip_dostawcy_sap");
        String NrFakturyMPM = (String)processContextMap.get("nr_faktury");
        String NrPromemoria = (String)processContextMap.get("nr_promemoria");
        String NrZamowienia = (String)processContextMap.get("t1_nr_zamowienia");
        String NrRefFaktury = (String)processContextMap.get("nr_faktury_korygowanej");
        String Ulica = (String)processContextMap.get("ulica");
        String Waluta  = (String)processContextMap.get("waluta");
        String WarunkiPlatnosci = (String)processContextMap.get("warunek_platnosci");
        // These start as empty strings. Splitting an empty string gives one empty element, which
        // is harmless because only the Agri branch reads the grouping array.
        String t2_grupa_dekretacji = "";
        String numer="";
        String Dekretacja="";
        // The czyAgri flag chooses the keys for the per-line number and the posting type. Only the
        // Agri path also reads the per-line grouping that later decides which item field gets the
        // number.
        if (czyAgri){
        	numer = (String)processContextMap.get("t2_numer");
        	t2_grupa_dekretacji = (String)processContextMap.get("t2_grupa_dekretacji");
        	String t2_data_dostawy = (String)processContextMap.get("t2_data_dostawy");
        	Dekretacja = (String)processContextMap.get("t2_typ_dekretacji");
        } else {
        	numer = (String)processContextMap.get("t2_nr_mpk");
        	Dekretacja = (String)processContextMap.get("t2_dekretacja");
        }
                
        // Line-item fields are semicolon-joined lists with one entry per invoice line. They are
        // split below and indexed in step.
        String NrMaterialu = (String)processContextMap.get("t2_indeks");
        String OpisMaterialu = (String)processContextMap.get("t2_opis_materialu");
        String Ilosc = (String)processContextMap.get("t2_ilosc_zafakturowana");
        String WartoscNetto = (String)processContextMap.get("t2_wartosc");
        String TekstPozycji = (String)processContextMap.get("t2_tekst_pozycji");
        
        String DataWplywuFaktury = (String)processContextMap.get("data_wplywu_faktury");
        String StatusLinii = (String)processContextMap.get("t2_status_linii");
        String DataSprzedazy = (String)processContextMap.get("data_sprzedazy");
    	String TypFaktury = (String)processContextMap.get("typ_faktury");
    	String RokFakturyKorygowanej = (String)processContextMap.get("rok_faktury_korygowanej");
    	//grupa na pracownika
    	String NrPracownikaSAP = (String)processContextMap.get("nr_pracownika_sap");
    	String WyborProcesu = (String)processContextMap.get("wybor_procesu");
    	String RodzajKorekty = (String)processContextMap.get("wybor_rodzaju_korekty");
    	
    	// The process id is read under the key spelled ProccessId. It is used only to gather the
    	// comments sent as the note.
    	String sProcessId = (String)processContextMap.get("ProccessId");
    	
    	IF_MPM_FAKTURA_OUTServiceStub.Faktura faktura = new IF_MPM_FAKTURA_OUTServiceStub.Faktura();
    	
    	// sb collects every validation message, each introduced by a field label on a new line.
    	// nrpoz collects the generated line numbers. Both are written to the object in the finally
    	// block.
    	StringBuffer sb = new StringBuffer();
    	String sTempMessage = "";
    	
    	//uniwersalne okreslenie formatu daty
    	String sPattern = "yyyy-MM-dd";
    	
    	StringBuffer nrpoz = new StringBuffer();

    	//Sprawdzanie danych naglowkowych faktury
    	log.debug("Uzupelniam dane naglowkowe faktury");
		// Any exception in this block sets ERROR, adds the message and returns the request built
		// so far. Fields after the failing step stay unset. Messages collected before the failure
		// are still saved by the finally block.
		try {

			//Status
        	String StatusFaktury = SAPInterfaceVariableFaktura.setStatusFaktury(TypFaktury, WyborProcesu, RodzajKorekty);
        	// This shows the pattern used for most fields. DataCheck returns an empty string for a
        	// valid value, and the field is set. Otherwise the returned text is added to sb and
        	// the field is left unset. The status value itself is derived from invoice type,
        	// process choice and correction kind.
        	if( (sTempMessage = DataCheck.isValidString(StatusFaktury)).equals("") )
	        	faktura.setStatus(StatusFaktury);
	        else{
	            sb.append("\nStatusFaktury: ");
	            sb.append(sTempMessage);
	        }
        	
	        // konwersja daty faktury z napisu na obiekt Date
	        log.debug("DataFaktury: "+DataFaktury);
	        // The invoice date is validated against yyyy-MM-dd before parsing, so a bad value
	        // becomes a comment instead of an exception.
	        if( (sTempMessage = DataCheck.isValidDate(DataFaktury, sPattern)).equals("")){
	        	SimpleDateFormat dateFormat = new SimpleDateFormat (sPattern);
	        	Date data_faktury_date = dateFormat.parse (DataFaktury);
	        	
	        	log.debug("DataFaktury: "+DataFaktury);
	        	faktura.setDataFaktury(data_faktury_date);
	      	}else{
	            sb.append("\nData faktury: ");
	            sb.append(sTempMessage);
	        } 
        	
	        log.debug("DataWplywuFaktury: "+DataWplywuFaktury);
        	// The receipt date and sale date are parsed without a prior check. A null or malformed
        	// value throws, which ends filling through the catch with ERROR status.
        	SimpleDateFormat dateFormat = new SimpleDateFormat (sPattern);
        	Date data_wplywu_date = dateFormat.parse (DataWplywuFaktury);
	        log.debug("DataWplywuFaktury: "+DataWplywuFaktury);
        	faktura.setDataWplywu(data_wplywu_date);
            
	        log.debug("DataSprzedazy: "+DataSprzedazy);
        	SimpleDateFormat dateFormat1 = new SimpleDateFormat (sPattern);
        	Date data_sprzedazy_date = dateFormat1.parse (DataSprzedazy);
	        log.debug("DataSprzedazy: "+DataSprzedazy);
        	faktura.setDataSprzedazy(data_sprzedazy_date);




        	// The note text is assembled by SAPComments.sendCommentsToSAP from the process
        	// identified above, then checked like any other string.
        	String sNota = SAPComments.sendCommentsToSAP(sProcessId);
        	log.debug("Komentarze: "+sNota);
	        if( (sTempMessage = DataCheck.isValidString(sNota)).equals("") )
	        	faktura.setNota(sNota);
	        else{
	            sb.append("\nNota: ");
	            sb.append(sTempMessage);
	        }

	        
	        //Link do faktury
	        StringBuffer lsb = new StringBuffer();
	        // The link starts with the HTTPLink engine property, and a slash is added if it lacks
	        // one. A null property throws at endsWith and ends filling through the catch.
	        String link = Shark.getInstance().getProperties().getProperty("HTTPLink");
	        lsb.append(link);
			//dodanie slasha jesli adres go nie zawiera
			if(!link.endsWith("/")){
				lsb.append("/");
			}
			// The two variants differ only in the saved-search name in the query. The document id
			// is appended unencoded at the end.
			if (czyAgri) {lsb.append("Goto.do?search=link&name=Faktury%20i%20dokumenty%20zwiazane%20Agri&indices[ID%20dokumentu]=");} else lsb.append("Goto.do?search=link&name=Faktury%20i%20dokumenty%20zwiazane&indices[ID%20dokumentu]=");
			lsb.append(IdDokumentu);
			log.debug("link: "+lsb.toString());
			String link2 = lsb.toString();
			
			faktura.setLink(link2);
			
        	
        	//Dane dostawcy
	        log.debug("Dostawca: "+Dostawca);   
	        
	        //jesli jest kod dostawcy SAP (innego niz jednorazowy), dane adresowe dostawcy nie sa wysylane
	        boolean czyMamKodSAPDostawcy = false;
	        
	        // A valid supplier number is always sent. When it is also not the one-time supplier
	        // number, the address block below is skipped and blank address fields are sent
	        // instead.
	        if( (sTempMessage = DataCheck.isValidString(Dostawca)).equals("") ){
	            
	          faktura.setDostawca(Dostawca);
	          
	          //sprawdzenie czy nie jest to dostawca jednorazowy - wtedy ponownie wysylamy dane do SAPa
	          String sDostawcaJednorazowy =  P0039Tools.pobierzNumerDostawcyJednorazowego();
	          
	          // Only a real supplier code sets the flag. An invalid supplier number, or the
	          // one-time supplier, leaves it false, so the address fields are validated and sent.
	          if( !Dostawca.equals("") && !Dostawca.equals(sDostawcaJednorazowy)){
	        	  log.debug("Mam kod dostawcy SAP - nie wysylam danych o dostawcy");
	        	  czyMamKodSAPDostawcy = true;
	          }
		    }else{
	            sb.append("\nDostawca: ");
	            sb.append(sTempMessage);
	        }
		    
		    //blokada wysylania danych dla dostawcy
		    if(!czyMamKodSAPDostawcy){
		    	
		    	log.debug("KodPoczt: "+KodPoczt);   
		        if( (sTempMessage = DataCheck.isValidString(KodPoczt)).equals("") )
		            faktura.setKodPoczt(KodPoczt);
		        else{
		            sb.append("\nKodPoczt: ");
		            sb.append(sTempMessage);
		        } 

		        
		        log.debug("Kraj: "+Kraj);
		        if( (sTempMessage = DataCheck.isValidString(Kraj)).equals("") ){
		            // The country must pass the string check and also be found by
		            // SelectMethods.pobierzKraj, which must return exactly the same code. Any
		            // other returned text is stored as the error message.
		            if( (sTempMessage = SelectMethods.pobierzKraj(Kraj)).equals(Kraj) )
		                faktura.setKraj(Kraj);
		            else{
		                sb.append("\nKraj: ");
		                sb.append(sTempMessage);
		            }
		        }else{
		            sb.append("\nKraj: ");
		            sb.append(sTempMessage);
		        } 

		        
		        log.debug("Miasto: "+Miasto);
		        if( (sTempMessage = DataCheck.isValidString(Miasto)).equals("") )
		            faktura.setMiasto(Miasto);
			    else{
		            sb.append("\nMiasto: ");
		            sb.append(sTempMessage);
		        } 
		        
		        
		        
		        log.debug("NazwaDostawcy: "+NazwaDostawcy);  
		        if( (sTempMessage = DataCheck.isValidString(NazwaDostawcy)).equals("") )
		            faktura.setNazwaDostawcy(NazwaDostawcy);
			    else{
		            sb.append("\nNazwaDostawcy: ");
		            sb.append(sTempMessage);
		        }
		        
		        
		        
		        log.debug("NIP: "+NIP);
		        if( (sTempMessage = DataCheck.isValidString(NIP)).equals("") ){
		            // usunięcie kresek z numeru NIP
		            NIP = NIP.replace("-", "");
		            faktura.setNIP(NIP);
		        }else{
			            sb.append("\nNIP: ");
			            sb.append(sTempMessage);
			        } 
		            
		        
		        log.debug("Ulica: "+Ulica);
		        if( (sTempMessage = DataCheck.isValidString(Ulica)).equals("") )
		        	faktura.setUlica(Ulica);
		        else{
		            sb.append("\nUlica: ");
		            sb.append(sTempMessage);
		        }
		        
                
		    } else{
		    	//wysylam puste wartosci
		    	faktura.setKodPoczt("");
		    	faktura.setKraj("");
		    	faktura.setMiasto("");
		    	faktura.setNazwaDostawcy("");
		    	faktura.setNIP("");
		    	faktura.setUlica("");
		    }

            // The VAT rate is always sent empty.
            faktura.setStawkaVAT("");
    		
	        log.debug("FormaPlatnosci: "+FormaPlatnosci);
	        if( (sTempMessage = DataCheck.isValidString(FormaPlatnosci)).equals("") ){
	        	
	            // The payment form counts as valid only if the lookup returns it unchanged,
	            // ignoring letter case. Otherwise the lookup's text becomes the message.
	            sTempMessage = SelectMethods.pobierzFormePlatnosci(FormaPlatnosci);
	            if(!sTempMessage.equalsIgnoreCase(FormaPlatnosci)){
	            	log.debug("forma platnosci z query: "+sTempMessage+", FormaPlatnosci: "+FormaPlatnosci);
	            	sb.append("\nForma płatności: ");
	            	sb.append(sTempMessage);
                }else{
                	log.debug("ustawienie formyplatnosci");
	            	faktura.setFormaPlatnosci(FormaPlatnosci);
                }
	        }else{
	            sb.append("\nForma płatności: ");
	            sb.append(sTempMessage);
	        }




	        
	        log.debug("JednGosp: "+JednGosp);
	        // A value of four or more characters is cut to its first four before lookup, so 12345
	        // is sent as 1234. The lookup must return exactly that cut value.
	        if( (sTempMessage = DataCheck.isValidString(JednGosp)).equals("") ){
	        	//uciecie do 4 cyfr
	        	if(JednGosp.length() >= 4)
	        		JednGosp = JednGosp.substring(0, 4);
	        	
	            sTempMessage = SelectMethods.pobierzJednGosp(JednGosp);
	            if(sTempMessage.equals(JednGosp)){
	            	log.debug("ustawianie jednostki");
	            	faktura.setJednGosp(JednGosp);
                }else{
	            	log.debug("blad ustawienia jednostki, JednGosp z query: "+sTempMessage+", JednGosp: "+JednGosp);

	            	sb.append("\nJednGosp: ");
	            	sb.append(sTempMessage);
                }
	        }else{
	            sb.append("\nJednGosp: ");
	            sb.append(sTempMessage);
	        }
	        

	        
	        log.debug("TypFaktury: "+TypFaktury);
	        if( (sTempMessage = DataCheck.isValidString(TypFaktury)).equals("") ){
	            // The correction object is derived from the invoice type alone.
	            IF_MPM_FAKTURA_OUTServiceStub.Korekta_type1 korektaType1 = SAPInterfaceVariableFaktura.setKorektaType1(TypFaktury);
	            faktura.setKorekta(korektaType1);
	        }else{
	            sb.append("\nKorekta: ");
	            sb.append(sTempMessage);
	        }

	        
            log.debug("KwotaBrutto: "+KwotaBrutto);
            // The three amounts use the same two stages. First the string must pass
            // DataCheck.isValidNumber. Then the converter reports problems through a one-element
            // array: a null slot means success, and any other value is the message to record.
            if( (sTempMessage = DataCheck.isValidNumber(KwotaBrutto)).equals("") ){
            	String sTMessage[] = new String[1];
                IF_MPM_FAKTURA_OUTServiceStub.KwotaBrutto_type1 bruttoType1 = SAPInterfaceVariableFaktura.setBruttoType1(sTMessage, KwotaBrutto);
                if(sTMessage[0] == null)
                	faktura.setKwotaBrutto(bruttoType1);
                else{
                    sb.append("\nKwotaBrutto: ");
                    sb.append(sTMessage[0]);                	
                }
            }else{
                sb.append("\nKwotaBrutto: ");
                sb.append(sTempMessage);
            }

            log.debug("KwotaNetto: "+KwotaNetto);
            if( (sTempMessage = DataCheck.isValidNumber(KwotaNetto)).equals("") ){
            	String sTMessage[] = new String[1];
            	IF_MPM_FAKTURA_OUTServiceStub.KwotaNetto_type1 nettoType1 = SAPInterfaceVariableFaktura.setNettoType1(sTMessage, KwotaNetto);
                if(sTMessage[0] == null)
                	faktura.setKwotaNetto(nettoType1);
                else{
                    sb.append("\nKwotaNetto: ");
                    sb.append(sTMessage[0]);                	
                }
            }else{
                sb.append("\nKwotaNetto: ");
                sb.append(sTempMessage);
            }

            
            log.debug("KwotaVAT: "+KwotaVAT);
            if( (sTempMessage = DataCheck.isValidNumber(KwotaVAT)).equals("") ){
            	String sTMessage[] = new String[1];
                IF_MPM_FAKTURA_OUTServiceStub.KwotaVAT_type1 vatType1 = SAPInterfaceVariableFaktura.setVatType1(sTMessage, KwotaVAT); 
                if(sTMessage[0] == null)
                	faktura.setKwotaVAT(vatType1);
                else{
                    sb.append("\nKwotaVAT: ");
                    sb.append(sTMessage[0]);                	
                }
            }else{
                sb.append("\nKwotaVAT: ");
                sb.append(sTempMessage);
            }

	        
	        log.debug("NrFakturyMPM: "+NrFakturyMPM);
            if( (sTempMessage = DataCheck.isValidString(NrFakturyMPM)).equals("") )
	            faktura.setNrFakturyMPM(NrFakturyMPM);
	        else{
	            sb.append("\nNrFakturyMPM: ");
	            sb.append(sTempMessage);
	        }

            //nr faktury korygowanej, jesli jest korekta
	        log.debug(NrRefFaktury);
            // The reference number and year of the corrected invoice go through the same string
            // check for every invoice type. Whatever isValidString reports for an absent value is
            // recorded as a message.
            if( (sTempMessage = DataCheck.isValidString(NrRefFaktury)).equals("") )
                faktura.setRefNrFaktury(NrRefFaktury);
            else{
                sb.append("\nNrRefFaktury: ");
                sb.append(sTempMessage);
            }
            
            //Korekta - rok faktury do korygowania
	        log.debug("RokFakturyKorygowanej: "+RokFakturyKorygowanej);
            if( (sTempMessage = DataCheck.isValidString(RokFakturyKorygowanej)).equals("") )
                faktura.setRefRokFiskalny(RokFakturyKorygowanej);
            else{
                sb.append("\nNrRefRokFaktury: ");
                sb.append(sTempMessage);
            }

	        log.debug(Waluta);
            if( (sTempMessage = DataCheck.isValidString(Waluta)).equals("") )
                faktura.setWaluta(Waluta);
            else{
                sb.append("\nWaluta: ");
                sb.append(sTempMessage);
            }

	
	        log.debug(WarunkiPlatnosci);
            if( (sTempMessage = DataCheck.isValidString(WarunkiPlatnosci)).equals("") )
                faktura.setWarunkiPlatnosci(WarunkiPlatnosci);
            else{
                sb.append("\nWarunkiPlatnosci: ");
                sb.append(sTempMessage);
            }

            
            
            //zaliczka
            if( (sTempMessage = DataCheck.isValidString(TypFaktury)).equals("")){
            	// The advance-payment object is derived from invoice type and process choice. It
            	// repeats the type check already made for the correction field.
            	IF_MPM_FAKTURA_OUTServiceStub.Zaliczka_type1 zaliczkaType1 = SAPInterfaceVariableFaktura.setZaliczkaType1(TypFaktury, WyborProcesu);
            	faktura.setZaliczka(zaliczkaType1);
            }else{
	            sb.append("\nZaliczka: ");
	            sb.append(sTempMessage);
	        }


            log.debug("Ustawiam dane dotyczace zamowienia");

	        // The limit of -1 keeps trailing empty entries, so A;B; yields three orders and the
	        // empty third one is validated and reported. A null order list throws here and ends
	        // filling through the catch.
	        String Zamowienia[] = NrZamowienia.split(";", -1);
	        
            int iZamSize = Zamowienia.length;
            
            //przekazanie danych zamowienia WS
    		IF_MPM_FAKTURA_OUTServiceStub.Zamowienia_type0 type0 = new IF_MPM_FAKTURA_OUTServiceStub.Zamowienia_type0();
            for(int i = 0; i<iZamSize; i++){
            	// Each order gets its own element, and it is added even when its number is
            	// invalid, so the order count always matches the split count.
            	IF_MPM_FAKTURA_OUTServiceStub.Zamowienie_type0 param = new IF_MPM_FAKTURA_OUTServiceStub.Zamowienie_type0();
	            
	            log.debug("Zamowienie i: "+Zamowienia[i]);
	            if( (sTempMessage = DataCheck.isValidString(Zamowienia[i])).equals("") )
	            	param.setNr_zamowienia(Zamowienia[i]);
	            else{
	            	log.debug(Zamowienia[i]+" is invalid");
	                sb.append("\nNrZamowienia: ");
	                sb.append(sTempMessage);
	            }
	
				// Every order is sent with the fixed position 00000.
				param.setPoz_zamow("00000");
	
				type0.addZamowienie(param);
            }	
			//ustawienie danych na pozycjach zamowienia WS - koniec
	        faktura.setZamowienia(type0);
            
	        //pobieranie danych z pozycji faktury
            log.debug("Sprawdzam dane z pozycji faktury ");
            IF_MPM_FAKTURA_OUTServiceStub.Pozycje_type1 type1 = new IF_MPM_FAKTURA_OUTServiceStub.Pozycje_type1();











            //sciaganie z grida
            log.debug("Dekretacja: "+Dekretacja);
            log.debug("GrupaDekretacji: "+t2_grupa_dekretacji);
            //sciaganie z grida - koniec
            log.debug("NrMaterialu: "+NrMaterialu);
            log.debug("OpisMaterialu: "+OpisMaterialu);
            log.debug("Ilosc: "+Ilosc);
            log.debug("WartoscNetto: "+WartoscNetto);
            log.debug("TesktPozycji: "+TekstPozycji);
            //sciaganie z grida
            log.debug("NrMPK: "+numer);            
            //sciaganie z grida - koniec
            
            String grupaDekretacjiLinii[] = t2_grupa_dekretacji.split(";", -1);
            // Every list is indexed by the same j as the quantity list. A list with fewer entries
            // than ilosc throws ArrayIndexOutOfBoundsException, which stops filling through the
            // catch with ERROR.
            String dekretacja[] = Dekretacja.split(";", -1);
            String nrMaterialu[] = NrMaterialu.split(";", -1);
            String opisMaterialu[] =  OpisMaterialu.split(";", -1);
            String ilosc[] = Ilosc.split(";", -1);
            String wartoscNetto[] = WartoscNetto.split(";", -1);
            String tekstPozycji[] = TekstPozycji.split(";", -1);
            String statusLinii[] = StatusLinii.split(";", -1);
            String numerLinii[] = numer.split(";", -1);
            
            double dWartoscNetto = 0;
            double dSuma = 0;

            int iSize = 0;
            // The line count comes from the quantity list. An empty quantity string splits to one
            // empty element, and the ilosc[0] check turns that into zero lines.
            if(ilosc==null || ilosc.equals("") || ilosc[0].equals("")){
            	iSize = 0;
            }else{
            	iSize = ilosc.length;
            }

            log.debug("Sprawdzam liczbe pozycji: "+iSize);
            
            int NrLinii = 0;
	        // dWartoscNetto is reset on each pass so that a line which skips the summing step does
	        // not carry over the previous value.
	        for(int j=0; j<iSize; j++){
	        	dWartoscNetto = 0;
	        		log.debug("Znaleziono dane na pozycjach - uzupelniam pozycje faktury");
		            IF_MPM_FAKTURA_OUTServiceStub.Pozycja_type1 pozycjaType1 = new IF_MPM_FAKTURA_OUTServiceStub.Pozycja_type1();

		            log.debug("dekretacja[j]: "+dekretacja[j]);
		            // For Agri, a posting type of Z in any letter case is sent as an empty value.
		            // All other valid types are passed through unchanged.
		            if( (sTempMessage = DataCheck.isValidString(dekretacja[j])).equals("")){
			        	log.debug("typdekretacji[i]: "+dekretacja[j]);
			        	//blokada przekazywania Z dla agri
			        	if(czyAgri && dekretacja[j].equalsIgnoreCase("Z")){
			        		pozycjaType1.setDekretacja("");
			        	}else
			        		pozycjaType1.setDekretacja(dekretacja[j]);
		            }else{
		            	log.debug("dekretacja[j] is invalid");
			            sb.append("\nDekretacja: ");
			            sb.append(sTempMessage);
			        }
			        
		            //ustawienie numeru poz faktury - pozycje w interwale 10
		            String sPozycja = String.format("%05d", (NrLinii++*10)+10 ).toString();
		            log.debug("sPozycja: "+sPozycja);
		            if( (sTempMessage = DataCheck.isValidString(String.valueOf(sPozycja))).equals("")){
			            pozycjaType1.setNr_poz_fakt(sPozycja);

			            //dodaje informacje o poz faktury do zmiennej
			            nrpoz.append( sPozycja  );
			            nrpoz.append(";");
			        }else{
			            sb.append("\nNrPozycjiFaktury: ");
			            sb.append(sTempMessage);
			        }
			        

		            log.debug("nrMaterialu[j]: "+nrMaterialu[j]);
		            if( (sTempMessage = DataCheck.isValidString(nrMaterialu[j])).equals(""))
		                pozycjaType1.setNr_materialu(nrMaterialu[j]);
		            else{
		            	log.debug("nrMaterialu[j] is invalid");
		                sb.append("\nMaterial: ");
		                sb.append(sTempMessage);
		            }
		            
		            //ustawienie dla MPK
		            log.debug("numerLinii: "+numerLinii[j]);
		            // Outside Agri, the line number always goes to the MPK field. In Agri, the
		            // grouping value picks MPK, Element PSP or Zlecenie CO. Any other grouping
		            // leaves the number unset without a message.
		            if(czyAgri == false){
		                //podstawowa wersja - przekazanie numeru MPK
			            if( (sTempMessage = DataCheck.isValidString(numerLinii[j])).equals("") )
			                pozycjaType1.setNr_MPK(numerLinii[j]);
			            else{
			                sb.append("\nMPK: ");
			                sb.append(sTempMessage);
			            }
		            //moduł AGRI
		            }else{
		                //numer linii przekazywany zgodnie z grupa dekretacji linii
			            if( (sTempMessage = DataCheck.isValidString(numerLinii[j])).equals("") ){
			            	log.debug("Numer[i]: "+numerLinii[j]+", grupaDekretacji[i]: "+grupaDekretacjiLinii[j]);
			            	if(grupaDekretacjiLinii[j].equals("MPK")){
			                	pozycjaType1.setNr_MPK(numerLinii[j]);
			            	}else if(grupaDekretacjiLinii[j].equals("Element PSP")){
			                	pozycjaType1.setElementPSP(numerLinii[j]);
			            	}else if(grupaDekretacjiLinii[j].equals("Zlecenie CO")){
			                	pozycjaType1.setZlecenieCO(numerLinii[j]);
			            	}
			            }else{
			                sb.append("\nNumer: ");
			                sb.append(sTempMessage);
			            }
		            }	
	
		            //ustawienie jednostki materiału
		            String sJednostka = SelectMethods.pobierzJednostkeMaterialu(nrMaterialu[j]);
		            
		            // The unit is taken from the material lookup and set without validation. It
		            // depends only on the material number of the same line.
		            pozycjaType1.setJednostka(sJednostka);
		            //ustawienie jednostki materiału - koniec
	
		            log.debug("opisMaterialu[j]: "+opisMaterialu[j]);
		            if( (sTempMessage = DataCheck.isValidString(opisMaterialu[j])).equals("") )
		                pozycjaType1.setOpis_materialu(opisMaterialu[j]);
		            else{
		                sb.append("\nOpisMaterialu: ");
		                sb.append(sTempMessage);
		            }
		            
	
		            // A valid quantity is rounded HALF_UP to 3 decimals and sent as text. For
		            // example, 2.5 becomes 2.500 and 1.23456 becomes 1.235.
		            log.debug("ilosc[j]: "+ilosc[j]);
		            if( (sTempMessage = DataCheck.isValidNumber(ilosc[j])).equals("") ){
		            	
		                log.debug(ilosc[j]);

			            //konwersja ilosci do 3 miejsc po przecinku
		                BigDecimal bdilosc = new BigDecimal(ilosc[j]);
		                bdilosc = bdilosc.setScale(3, BigDecimal.ROUND_HALF_UP);
		                String silosc = bdilosc.toString();
		                //ilosc wysylana jako STRING
		            	IF_MPM_FAKTURA_OUTServiceStub.Ilosc_type3 iloscType3 = SAPInterfaceVariableFaktura.setIloscTypeFaktury(silosc);
			            pozycjaType1.setIlosc(iloscType3);
			            
		            //w przypadku błedu ilości
		            }else{
		                sb.append("\nIlosc: ");
		                sb.append(sTempMessage);
		            }
	
		            log.debug("wartoscNetto[j]: "+wartoscNetto[j]);
		            // An invalid net value adds no message here. The field is left unset, and the
		            // summing step below then throws on that value if the line is not accepted.
		            if( (sTempMessage = DataCheck.isValidNumber(wartoscNetto[j])).equals("") ){
		            	String sTMessage[] = new String[1];
		            	IF_MPM_FAKTURA_OUTServiceStub.Wart_netto_type3 wartNettoType3 = SAPInterfaceVariableFaktura.setWartoscNetto(sTMessage, wartoscNetto[j]);
		                if(sTMessage[0] == null)
			                pozycjaType1.setWart_netto(wartNettoType3);
		                else{
		                    sb.append("\nWartoscNetto: ");
		                    sb.append(sTMessage[0]);                	
		                }
		            }
	
		            
		            
		            
		            
		            log.debug("tekstPozycji[j]: "+tekstPozycji[j]);
		            if( (sTempMessage = DataCheck.isValidString(tekstPozycji[j])).equals("") )
		                pozycjaType1.setTekst_pozycji(tekstPozycji[j]);
		            
		            else{
		                sb.append("\nTekstPozycji: ");
		                sb.append(sTempMessage);
		            }
		            
	            	//dodaje do sumy do podzielenia 
		            if(!statusLinii[j].equals("Zaakceptowana")){
		            	
		            	// Lines whose status is not exactly Zaakceptowana add their net value to
		            	// dSuma. dSuma is only logged. A non-numeric value throws
		            	// NumberFormatException and ends filling through the catch.
		            	dWartoscNetto = Double.valueOf(wartoscNetto[j]);
		            	dSuma += dWartoscNetto;

		            	log.debug("Sprawdzam sume kwot przeksiegowana na pracownika: "+dSuma+" - "+dWartoscNetto);
		            }
		            
		            type1.addPozycja(pozycjaType1);
	        }
	        
	        //Sprawdzenie czy sie uzupelnialy pozycje, jesli tak to dodaje do faktury
            log.debug("iSize: "+iSize);
            // The line items are attached only when at least one line was read. With zero lines
            // the request carries no line items.
            if(iSize > 0){
            	log.debug("dodaje pozycje na fakturze");
            	faktura.setPozycje(type1);
            }else{
            	log.debug("nie wysylam pozycji faktury - brak danych na pozycjach faktury");
            }

            //sprawdzenie czy jest to pozycja faktury gotowkowej
            log.debug("sprawdzam czy jest to faktura gotowkowa (typ platnosci G lub V): "+FormaPlatnosci);
            // Payment forms G or V, in any letter case, also send the employee number and an
            // amount per employee. A null payment form throws here, even though the earlier check
            // has already recorded it.
            if(FormaPlatnosci.equalsIgnoreCase("G") || FormaPlatnosci.equalsIgnoreCase("V")){
            	log.debug("wysylam dodatkowe dane do faktury gotowkowej");
            	faktura.setNrPracownika(NrPracownikaSAP);
 
            	String sTMessage[] = new String[1];
            	// The amount per employee is built from the rounded gross amount string, not from
            	// dSuma. Its errors use the same one-element array convention.
            	IF_MPM_FAKTURA_OUTServiceStub.KwotaNaPracownika_type1 nrpracownikaType1 = SAPInterfaceVariableFaktura.setKwotaNaPracownika(sTMessage, KwotaBrutto);
                
            	if(sTMessage[0] == null){
            		log.debug("KwotaNetto: "+KwotaNetto);
                	faktura.setKwotaNaPracownika(nrpracownikaType1);
                					 
            	}else{
                    sb.append("\nKwotaNaPracownika: ");
                    sb.append(sTMessage[0]);
                }
            }
            
	        
		} catch (Exception e) {
			// Any exception in this block is logged, sets ERROR and adds its message. Filling
			// stops there, and the caller's status check then prevents sending.
			log.error(e.getMessage(), e);
	        sapInterfaceObject.setsStatus("ERROR");
	        sapInterfaceObject.addComments( e.getMessage() );

	        // The partly filled request is returned. The finally block below still runs first, so
	        // collected messages and line numbers are stored.
	        return faktura;
		}finally{
			// Concatenates string of erroneous data
	        log.debug("strinbuilder: "+sb.toString());
	        // Messages are stored as one comment, and only when at least one was collected.
	        if(sb.length() != 0){
	        	//dodaje komentarz
	        	sapInterfaceObject.addComments( sb.toString() );
	        }

	    	//ustawienie numerow pozycji faktury
	    	String NrPozycji = nrpoz.toString();
	    	// The trailing separator is removed, so 00010;00020; becomes 00010;00020. When there
	    	// are no lines the stored value is an empty string.
	    	if(NrPozycji.endsWith(";")){
	    		NrPozycji = NrPozycji.substring(0, NrPozycji.length()-1);
	    	}
	    	
	    	sapInterfaceObject.setNrPozycji(NrPozycji);
		}
		
		// Reached only when no exception occurred. The request may still lack fields whose
		// problems were recorded as comments.
		return faktura;
    }
}
