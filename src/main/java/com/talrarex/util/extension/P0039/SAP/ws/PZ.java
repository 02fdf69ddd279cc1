/*
 * PrzyjecieZamowienia turns ';'-separated per-line lists into one request for the generated
 * service stub, sends it, and writes the returned NrDok and RokFisk back into the caller's
 * ';'-joined NrPZ and RokFiskalny lists. uzupelnijDanePZ checks fields through DataCheck and marks
 * each line it sends with "X" in the shared sTempNrDoc array. fillIndexedTable later replaces
 * those marks with the returned values. Status travels on the SAPInterfaceObjectPZ: ERROR from
 * request building stops the send, and END marks a request that is not sent.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.services.P0039.XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceTools;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceVariablePZ;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;

import org.apache.log4j.Logger;

public class PZ {
	private static Logger log = Logger.getLogger(PZ.class);

	public static void PrzyjecieZamowienia(SAPInterfaceObjectPZ sapInterfaceObject,
											 String sProcessId, 
											 String sActivityId,
											 String DataPrzyj,
											 String NrZam,
											 String Ilosc,
											 String Jedn,
											 String NrPoz,
											 String StatusLinii,
											 String Dzialanie,
											 String nrPZ,
											 String TypPrzyjecia,
											 String RokPrzyjecia) throws Exception
	{
		log.trace("******************* WEBSERVICE - PZ **************************");
		// The -1 limit keeps trailing empty entries, so "5000;;" gives three positions aligned
		// with the other lists; uzupelnijDanePZ overwrites the positions it sends with "X".
		String[] sTempNrDoc = nrPZ.split(";", -1);
		try
		{
			//STUBA
			XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ xi = new XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ();
			
			log.debug("Pobieram uzytkownika do autoryzacji");
			//AUTORYZACJA
			xi._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",Zgloszenie.getAuthUser());
			log.debug("Pobieranie uzytkownika uzytkownika do autoryzacji - zakonczone");			
			
			XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PrzyjZamREQ przyjZamREQ0;
			przyjZamREQ0 = new XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PrzyjZamREQ();
			XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PZ_REQ req;
			// May return null or a partly built request; the status it leaves on
			// sapInterfaceObject decides which case applies.
			req = uzupelnijDanePZ(sapInterfaceObject,
								  DataPrzyj,
								  NrZam,
								  Ilosc,
								  Jedn,
								  NrPoz,
								  StatusLinii,
								  Dzialanie,
								  sTempNrDoc,
								  TypPrzyjecia);
			// Status is checked before req, so a request that failed its checks is never sent even
			// when not null; END passes here and reaches the null branch.
			if(!sapInterfaceObject.getsStatus().equalsIgnoreCase("ERROR"))
			{
				if(req == null)
				{
					log.debug("brak danych do wyslania");
					// Nothing was sent: positions whose old number was empty get "brak" and the
					// rest keep their value, e.g. "5000;" becomes "5000;brak"; RokPrzyjecia is
					// rebuilt by the same nrPZ positions.
					sapInterfaceObject.setNrPZ( fillIndexedTable(nrPZ, sTempNrDoc,"","brak") );
					sapInterfaceObject.setRokFiskalny( fillIndexedTable(RokPrzyjecia, sTempNrDoc,"","brak") );
				}
				else
				{
					przyjZamREQ0.setPrzyjZamREQ(req);
					log.debug("Ustawianie pozycji zakonczone");
					
					log.debug("Proba wywolania  webservice - PZ");
					XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PrzyjZamRES przyjZamRES = xi.iF_MPM_PZ_OUT(przyjZamREQ0);
					log.debug("przyjZamRES = "+przyjZamRES);
					log.debug("Wywolanie webservice PZ - zakonczone powodzeniem - przetwarzam odpowiedz");
					
					// Sets NrPZ and RokFiskalny to the single returned values and may set ERROR
					// when no number came back; the lists below are rebuilt either way.
					displayResponse(sapInterfaceObject, przyjZamRES);
					log.debug("Nr PZ: "+sapInterfaceObject.getNrPZ());
					log.debug("Rok fiskalny: "+ sapInterfaceObject.getRokFiskalny());				
					sapInterfaceObject.setNrPZ( fillIndexedTable(nrPZ, sTempNrDoc,"X", sapInterfaceObject.getNrPZ() ));
					sapInterfaceObject.setRokFiskalny( fillIndexedTable(RokPrzyjecia, sTempNrDoc,"X", sapInterfaceObject.getRokFiskalny() ));
					log.debug("Koniec PZ");
				}
			}				
			else
			{
				sapInterfaceObject.setsStatus("ERROR");
				log.error("ERROR w trakcie wstawiania pozycji");
			}
		}
		catch(Exception e)
		{
			sapInterfaceObject.setsStatus("ERROR");		
			
			// The new exception carries only the message, so the full stack trace survives only in
			// the log call below.
			String sTempComments = e.getMessage();
			sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
			
			sapInterfaceObject.addComments( sTempComments );
					
			log.error( e.getMessage(), e);
			throw new Exception(e.getMessage());
		}
		finally
		{
			log.debug("nrPZ: " + sapInterfaceObject.getNrPZ() );
			log.debug("rokFiskalny: " + sapInterfaceObject.getRokFiskalny() );				
			log.debug( sapInterfaceObject.showComments("<BR>") );			
		}
	}
	/**
	 * Each failed check appends "\nField: message" to sb instead of stopping; the finally block
	 * turns collected text into one comment plus ERROR.
	 */
	private static XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PZ_REQ uzupelnijDanePZ(SAPInterfaceObjectPZ sapInterfaceObject,
										String DataPrzyj,
									   String NrZam,
									   String Ilosc,
									   String Jedn,
									   String NrPoz,
									   String StatusLinii,
									   String Dzialanie,
									   String[] nrPZ,
									   String TypPrzyjecia)
	{
		XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PZ_REQ req = new XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PZ_REQ();
		StringBuffer sb = new StringBuffer();
		String sTempMessage = "";
		String sPattern = "yyyy-MM-dd";
		try
		{		
			if ( (sTempMessage=DataCheck.isValidString(NrZam)).equals("") )
			{
				req.setNrZam(NrZam);	
			}				
			else
			{
				sb.append("\nNrZam: ");
				sb.append(sTempMessage);
			}		
			log.debug("Ilosc: "+Ilosc);
			log.debug("Jedn: "+Jedn);
			log.debug("nrPoz: "+NrPoz);
			log.debug("status: "+StatusLinii);
			log.debug("typ przyjecia: "+TypPrzyjecia);
			log.debug("data przyjecia: "+DataPrzyj);
			// Loop length comes from ilosc, so every other list needs at least as many entries; a
			// shorter one throws ArrayIndexOutOfBoundsException, which the catch turns into ERROR.
			String[] ilosc = Ilosc.split(";", -1);				
			String[] jedn = Jedn.split(";", -1);
			String[] nrPoz = NrPoz.split(";", -1);
			String[] statusLinii = StatusLinii.split(";", -1);
			String[] typPrzyjecia = TypPrzyjecia.split(";", -1);
			String[] dataPrzyj = DataPrzyj.split(";", -1);
			
			int iSize = ilosc.length;	
			int pozycja = -1;
	
			for(int i = 0; i < iSize; i++ )
			{					
				// A line is sent only when its status matches the first literal and its receipt
				// type matches one of the other two, ignoring case.
				if(statusLinii[i].equalsIgnoreCase("Oczekiwanie na przyj\u0119cie") && 
						(typPrzyjecia[i].equalsIgnoreCase("Przyj\u0119cie ca\u0142kowite")
						|| typPrzyjecia[i].equalsIgnoreCase("Przyj\u0119cie cz\u0105stkowe")) )
				{
					// pozycja ends as the last qualifying index; only that line's date is used for
					// the whole request.
					pozycja = i;
					
					// Writes into the caller's sTempNrDoc array, marking this position for
					// fillIndexedTable.
					nrPZ[i]="X";						
					
					XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Pozycje_type0 pozycjeType0 = new XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Pozycje_type0();										
								
					// An empty DataCheck result means the value passed; a failing field is left
					// unset but the item is still added, and its message later blocks the send.
					if ( (sTempMessage=DataCheck.isValidNumber(ilosc[i])).equals("") )
					{
						XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1 iloscType1 = SAPInterfaceVariablePZ.setIloscType1(ilosc[i]);											
						pozycjeType0.setIlosc(iloscType1);
						log.debug("Ustawiono zmienna ilosc");
					}
					else
					{
						sb.append("\nIlosc: ");
						sb.append(sTempMessage);
					}
					if ( (sTempMessage=DataCheck.isValidString(jedn[i])).equals("") )
					{
						pozycjeType0.setJedn(jedn[i]);
						log.debug("Ustawiono zmienna jednostka materialu");
					}
					else
					{
						sb.append("\nJedn: ");
						sb.append(sTempMessage);
					}
					if ( (sTempMessage=DataCheck.isValidInteger(nrPoz[i])).equals("") )
					{
						pozycjeType0.setNrPoz(nrPoz[i]);
						log.debug("Ustawiono zmienna numer pozycji");
					}
					else
					{
						sb.append("\nNrPoz: ");
						sb.append(sTempMessage);
					}
					if ( (sTempMessage=DataCheck.isValidString(typPrzyjecia[i])).equals("") )
					{
						log.debug("Sprawdzam typ przyjecia: "+typPrzyjecia[i]);
						// DostZakoncz gets "X" only for the first receipt-type literal; the other
						// qualifying type leaves it unset.
						if(typPrzyjecia[i].equalsIgnoreCase("Przyj\u0119cie ca\u0142kowite"))
						{
							pozycjeType0.setDostZakoncz("X");
							log.debug("Ustawiono zmienna zakonczenie dostawy");
						}
					}
					else
					{
						sb.append("\nDostZakoncz: ");
						sb.append(sTempMessage);
					}
					
					
					log.debug("Dodanie zdefiniowanej pozycji");
					req.addPozycje(pozycjeType0);
					log.debug("Dodanie zdefiniowanej pozycji zakonczone");
				}
			}			
			
			log.debug("pozycja: "+pozycja);
			if(pozycja > -1 && (sTempMessage=DataCheck.isValidDate(dataPrzyj[pozycja], sPattern)).equals(""))
			{
					log.debug("IF");
					req.setDataPrzyj(dataPrzyj[pozycja]);
					log.debug("dataPrzyj[pozycja] = "+dataPrzyj[pozycja]);
			}
			else
			{
				log.debug("ELSE");
				if(pozycja > -1)
				{
					sb.append("\nDataPrzyj: ");
					sb.append(sTempMessage);
				}
				// Fallback: the first line with the waiting status and the line-closure literal
				// supplies the date.
				int poz = 0;
				for(int i = 0; i < iSize; i++ )
				{					
					if(statusLinii[i].equalsIgnoreCase("Oczekiwanie na przyj\u0119cie") && 
							typPrzyjecia[i].equalsIgnoreCase("Zamkni\u0119cie linii"))				
					{
						poz = i;	
						log.debug("poz: "+poz);
						log.debug("Ustawiam date przyjecia zamkniecia linii na: "+dataPrzyj[poz]);
						req.setDataPrzyj(dataPrzyj[poz]);
						// Only reached when pozycja is -1 or the date check failed, so this is
						// false and null returns with END; the finally block still replaces END
						// with ERROR when sb holds text.
						if(pozycja != -1 && sTempMessage.equals(""))
						{
							return req;
						}
						else
						{
							req = null;
							sapInterfaceObject.setsStatus("END");
							return req;
						}							
					}
				}
				// No line qualified and no closure line exists, so null is returned with the
				// status unchanged.
				if(pozycja == -1)
				{
					req = null;
				}
			}
		}
		catch(Exception e)
		{
			// The exception is recorded as ERROR and not rethrown; the caller's status check then
			// stops the send.
			sapInterfaceObject.setsStatus("ERROR");
			
			sapInterfaceObject.addComments( e.getMessage() );
						
			log.error( e.getMessage(), e);
		}
		finally
		{
			log.debug(sb.toString());
			log.debug("sb.length() = "+sb.length());
			if(sb.length() > 0)
			{
				sapInterfaceObject.addComments(sb.toString());
				sapInterfaceObject.setsStatus("ERROR");
			}
		}
		
		return req;
	}

	private static String[] displayResponse(SAPInterfaceObjectPZ sapInterfaceObject,XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PrzyjZamRES response)
	{
		StringBuffer sb = new StringBuffer();
		String NrDoc = "";
		String RokFiskalny = "";
		String[] sResult = new String[2];
		
		try
		{		
			XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.PZ_RES res = response.getPrzyjZamRES();
			log.debug("Tworze komunikat zwrotny");
			XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Komunikaty_type0 komunikatyType0 = res.getKomunikaty();
			if(komunikatyType0 != null)
			{
				String[] komunikaty = komunikatyType0.getKomunikat();
			    String komunikat;
			    for ( int i = 0; i < komunikaty.length; i++) 
			    {
			    	komunikat = komunikaty[i];
			    	sb.append(komunikat);
			    	sb.append("\n");
			    	log.debug(komunikat);
			    }    
			}			
			else
			{
				log.error("Brak komunikatow z SAP");
			}
		
			NrDoc = res.getNrDok();	
			// Null or empty reply values become "brak".
			NrDoc=checkIfNull(NrDoc);
			log.debug("NrDoc: "+NrDoc);
			String Status = res.getStatus();
			Status=checkIfNull(Status);
			RokFiskalny = res.getRokFisk();
			RokFiskalny=checkIfNull(RokFiskalny);
			log.debug("Status: "+Status);
		
			sb.append("Nr dokumentu PZ: ");
			sb.append(NrDoc);
			sb.append("<BR>");
			sb.append("Rok fiskalny: ");
			sb.append(RokFiskalny);	
			
			sapInterfaceObject.setNrPZ(NrDoc);
			sapInterfaceObject.setRokFiskalny(RokFiskalny);			
		}
		finally
		{
			if(sb.length() > 0)
			{
				String sTempComments = sb.toString();
				sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
				
				sapInterfaceObject.addComments( sTempComments );
			}
			// Runs even when reading the reply threw; NrDoc then stays empty, so the comment and
			// ERROR are added before the exception reaches the caller.
			if( (NrDoc == null) || (NrDoc.equals("")) || (NrDoc.equalsIgnoreCase("brak")))
			{
				sapInterfaceObject.addComments( "Brak informacji zwrotnej z SAP z numerem PZ" );
				sapInterfaceObject.setsStatus("ERROR");				
			}	
		}

		return sResult;
	}

	/**
	 * Position i gets sNumber when sTable[i] equals sIndex, else the i-th entry of sValue, which
	 * needs at least sTable.length entries; e.g. "a;b", ["a","X"], "X", "7" gives "a;7".
	 */
	private static String fillIndexedTable(String sValue, String[] sTable, String sIndex, String sNumber)
	{
		log.trace("******** fillIndexedTable ***********");
		String[] sValTable = sValue.split(";", -1);				
		StringBuffer sb = new StringBuffer();
		String sTempValue = "";
		for(int i = 0 ; i<sTable.length; i++)
		{
			String sTemp = sTable[i];
			log.debug(sTemp);
			log.debug(sValTable[i]);
			if(sTemp.equals(sIndex))
			{
				sTempValue = sNumber;
			}
			else
			{
				sTempValue = sValTable[i];
			}
			sb.append(sTempValue);
			if(i != sTable.length-1)
			{
				sb.append(";");
			}			
		}
		log.trace("******** fillIndexedTable - end ***********");
		
		return sb.toString();
	}
	private static String checkIfNull(String sValue)
	{
		String sResult = sValue;
		if( (sValue==null) || sValue.equals("") )
		{
			sResult = "brak";
		}
		return sResult;
	}
}
