/*
 * Sends one request for sNrZgloszenia to the generated removal stub. It walks ';'-separated
 * per-line lists and adds an item only for lines whose status matches one of three literals. It
 * marks each item for Zamknij or Usun from the first two characters of its SAP status. The reply's
 * messages and status are only logged. On any failure the object gets ERROR plus the processed
 * message, and a new exception with the same message is thrown.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.services.P0039.XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceTools;

import org.apache.log4j.Logger;

public class UsunZgloszenie 
{	
	public static Logger log = Logger.getLogger(UsunZgloszenie.class);
	/**
	 * sNrPozycji, sStatusLinii and sStatusSAP are position-aligned; the last two need at least as
	 * many entries as the first, or the index error ends in the catch below. sUsun, sZamknij and
	 * sZmianaSAP are only logged.
	 */
	public static String UsunZgloszenia(SAPInterfaceObjectZ sapInterfaceObject
											   ,String sNrPozycji		
											   ,String sUsun
											   ,String sZamknij
											   ,String sNrZgloszenia
											   ,String sStatusLinii	
											   ,String sZmianaSAP
											   ,String sStatusSAP) throws Exception
	{
		log.trace("******************* WEBSERVICE - USUN ZAPOTRZEBOWANIE **************************");			
		String sResponse = "";
		try{
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie xi = new XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie();
			
			log.debug("Pobieram uzytkownika do autoryzacji");
			
			// The stub options get the value of Zgloszenie.getAuthUser() under this key before the
			// call.
			xi._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",Zgloszenie.getAuthUser());
			log.debug("Pobieranie uzytkownika uzytkownika do autoryzacji - zakonczone");
						
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzREQ usunZgloszZapotrzREQ;
			usunZgloszZapotrzREQ = new XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzREQ();
			usunZgloszZapotrzREQ.setNrZglosz(sNrZgloszenia);
			
			log.debug(sNrPozycji);
			log.debug(sUsun);
			log.debug(sZamknij);
			log.debug(sStatusLinii);
			log.debug(sZmianaSAP);
			log.debug(sStatusSAP);
			String[] nrPozycji = sNrPozycji.split(";", -1);
			String[] StatusLinii = sStatusLinii.split(";", -1);
			String[] StatusSAP = sStatusSAP.split(";", -1);
			int iPozycja = 0;
			String sStatus = null;
			log.debug("Liczba pozycji do sprawdzenia: ");
			// split never returns null, so iPozycja is always the entry count; an empty sNrPozycji
			// still yields one empty entry and one pass.
			if(nrPozycji != null)
			{
				iPozycja = nrPozycji.length;
				log.debug(iPozycja);
			}
			for(int i=0; i<iPozycja; i++)
			{	
				log.debug(StatusLinii[i]);
				//Tylko pozycje zakwalifikowane do usuniecia
				if(StatusLinii[i].equalsIgnoreCase("USUNIĘTA") 
						|| StatusLinii[i].equalsIgnoreCase("Do modyfikacji") 
						|| StatusLinii[i].equalsIgnoreCase("Zamknięta"))
				{
					XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.Pozycje_type0 pozycjeType0 = 
						new XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.Pozycje_type0();
				
					log.debug("NrPozycji: "+nrPozycji[i]);
					pozycjeType0.setNrPozycji(nrPozycji[i]);
					sStatus = StatusSAP[i];	

					log.debug("Status pozycji: "+ sStatus);
					if(sStatus!=null)
					{
						// Only the leading two characters decide: "0412" becomes "04" and closes
						// the line, "03" deletes it, and a shorter status is compared as it is.
						if(sStatus.length() > 2)
							sStatus = sStatus.substring(0, 2);
						//Czy numer statusu kwalifikuje do zamkniecia pozycji czy do usuniecia
						if(sStatus.equals("04"))
						{						
							log.debug("Zamykam pozycje");
							pozycjeType0.setZamknij("X");		
							pozycjeType0.setUsun("");
						}
						else
						{
							log.debug("Usuwam pozycje");
							pozycjeType0.setZamknij("");							
							pozycjeType0.setUsun("X");
						}
					}
					log.debug("Ustawiam pozycje");			
					usunZgloszZapotrzREQ.addPozycje(pozycjeType0);
				}
			}
			
			// The filled request is wrapped in the outer element that the stub method accepts.
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzREQE zgloszZapotrzREQE;			
			zgloszZapotrzREQE = new XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzREQE();				
			zgloszZapotrzREQE.setUsunZgloszZapotrzREQ(usunZgloszZapotrzREQ);				
			log.debug("Ustawianie pozycji zakończone");
			
			log.debug("Proba wywolania  webservice - Usun Zgloszenie");
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzRESE zapotrzRESE = xi.iF_MPM_USUNZGLOSZ_OUT(zgloszZapotrzREQE);
			log.debug("Wywolanie webservice Usun Zgloszenie - zakonczone powodzeniem - przetwarzam odpowiedz");
			
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.UsunZgloszZapotrzRES usunZgloszZapotrzRES = zapotrzRESE.getUsunZgloszZapotrzRES();
			
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.Komunikaty_type0[] komunikatyType0 = usunZgloszZapotrzRES.getKomunikaty();			
			XI_be48655F57003D8B821493772F046A7C_ServiceStubUsunZgloszenie.Komunikaty_type0 komunikatType0 = null;
			for(int i=0; i<komunikatyType0.length; i++)
			{				
				komunikatType0 = komunikatyType0[i];
				log.debug(komunikatType0.getKomunikat());
			}						
			// The reply status is only logged; it does not change sResponse or the object.
			sStatus = usunZgloszZapotrzRES.getStatus();
			log.debug("Status: "+sStatus);
		}
		catch(Exception e)
		{
			sapInterfaceObject.setsStatus("ERROR");
			
			String sTempComments = e.getMessage();
			sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
			
			sapInterfaceObject.addComments( sTempComments );
					
			log.error( e.getMessage(), e);
			
			if(sResponse!=null && !sResponse.equals(""))
				sapInterfaceObject.addComments(sResponse);
			
			// Only the message is carried over, so the stack trace is kept by the log call above.
			throw new Exception(e.getMessage());
		}			
		return sResponse;
	}				
}
