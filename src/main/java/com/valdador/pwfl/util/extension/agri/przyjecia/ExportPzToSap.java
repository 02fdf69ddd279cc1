/*
 * Sends a goods receipt (PZ) built from the current activity's context to SAP, then records the
 * returned PZ number and fiscal year in that context. Based on the SAP status it chooses the next
 * "dzialanie": on success it advances the receipt lines and picks "KONIEC" or "KOLEJNE PRZYJECIE",
 * and otherwise it sets "BLAD EKSPORTU". The same updated map is written as both the process and
 * the activity context. Text from the SAP call becomes an activity comment, and any exception is
 * logged, commented and replaced by a new exception.
 */
package com.valdador.pwfl.util.extension.agri.przyjecia;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.ws.PZ;
import com.talrarex.util.extension.P0039.SAP.ws.SAPInterfaceObjectPZ;
import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ExportPzToSap
{
	private static Logger log = Logger.getLogger(ExportPzToSap.class);
	
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception 
    {
		log.debug("*************** agri.zapotrzebowania.ExportPzToSap ********");
		
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;
		
		try
		{			
			ProcessService processService = ServiceFactory.getProcessService();
			ActivityService activityService = ServiceFactory.getActivityService();
	    	
		    // This one map is the input to SAP, the table rewritten by the line update, and the
		    // context saved to both the process and the activity.
		    Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);
		    SAPInterfaceObjectPZ sapInterfaceObject = new SAPInterfaceObjectPZ();
			
			
			// The call fills sapInterfaceObject with the PZ number, fiscal year, export status and
			// comments, which are read right after.
			sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);
			log.debug("NR PZ: " + sapInterfaceObject.getNrPZ() + " Rok Przyjecia: " + sapInterfaceObject.getRokFiskalny());
			
			String nrPZ = sapInterfaceObject.getNrPZ();
			String rokPrzyjecia = sapInterfaceObject.getRokFiskalny();
			boolean czyEksportUdany = false;
			
			if(sapInterfaceObject != null)
			{
				sError = sapInterfaceObject.showComments("<BR>");
		        String sStatusEksportu = sapInterfaceObject.getsStatus();
		        
		        // A missing PZ number counts as a failed export even if SAP reported no error: the
		        // status is forced to "ERROR" before the check below.
		        if (nrPZ == null || nrPZ.equals(""))
		        {
		        	sError += CommentsMethods.getComments("ws_pz_001");
		        	sapInterfaceObject.setsStatus("ERROR");
		        	sStatusEksportu = sapInterfaceObject.getsStatus();
		        }
		        
		        sError = sapInterfaceObject.showComments("<BR>");
		        
		        //wykrywam czy byl blad eksportu do SAP		    
		        if(sStatusEksportu.equalsIgnoreCase("ERROR" ))
		        {
		        	czyEksportUdany = false;
		        }
		        else
		        {
		        	czyEksportUdany = true;
		        }

			}
			
			// Stored under t2_numer_pz_sap before the line update runs, because that method reads
			// this column to tell sent lines from unsent ones.
			activityContextMap.put("t2_numer_pz_sap", nrPZ);
			activityContextMap.put("t2_rok_przyjecia", rokPrzyjecia);
			
			if(czyEksportUdany) //bledu nie bylo
			{				
				// The method returns false when any line awaiting receipt was only partly received
				// or had no PZ number and was not closed. That keeps the workflow on another
				// receipt round instead of finishing.
				boolean czyWszystkoPrzyjete = uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap(activityContextMap);
				
				if(czyWszystkoPrzyjete)
				{
					activityContextMap.put("dzialanie", "KONIEC");
				}
				else
				{
					activityContextMap.put("dzialanie", "KOLEJNE PRZYJECIE");
				}
			}
			else
			{
				log.debug("BLAD EKSPORTU");
				// After a failed export the line statuses are left as they were, so the same lines
				// can be sent again.
				activityContextMap.put("dzialanie", "BLAD EKSPORTU");
			}
			String dzialanie = (String)activityContextMap.get("dzialanie");
			log.debug("Nowe dzialanie: " + dzialanie);
			
			// The same map goes to both the process and the activity, so the chosen "dzialanie" is
			// visible to both.
			processService.setProcessContext(sProcessId, activityContextMap);
			activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);
			log.debug("error msg: " + sError);
			// A comment is added only when the SAP object produced some text.
			if (sError != null && !sError.equals(""))
			{
				P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId,sError);
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			// Users get a fixed message; the real exception is only in the log, and the new
			// exception carries a fixed text rather than the cause.
			sError = "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.";
			P0039Tools.dodajKomentarzDzisiaj(sProcessId,sActivityId,sError);
			P0039Tools.pobierzIZapiszMape(sProcessId,sActivityId);
			throw new Exception("B\u0142\u0105d podczas eksportu danych do SAP");
		}		
		
		log.debug("*************** agri.zapotrzebowania.ExportPzToSap finished ********");
	}
	
	private static void sendToSAP(SAPInterfaceObjectPZ sapInterfaceObject,String sProcessId, String sActivityId, Map<String, Object> processContextMap ) throws Exception
	{
		// Values are passed on as stored in the context; the t2_* entries are whole ';'-separated
		// column lists, not single row values.
		String DataPrzyjecia = (String)processContextMap.get("t2_data_przyjecia");
		String NrZamowienia = (String)processContextMap.get("numer_zamowienia");
		String IloscPrzyjecia = (String)processContextMap.get("t2_ilosc_przyjecia");
		String JednostkaZamowienia = (String)processContextMap.get("t2_jednostka_zamowienia");
		String NrPozycji = (String)processContextMap.get("t2_numer_linii_zamowienia_sap");
		String StatusLinii = (String)processContextMap.get("t2_status_linii");
		String Dzialanie = (String)processContextMap.get("dzialanie");
		String NrPZ = (String)processContextMap.get("t2_numer_pz_sap");
		String TypPrzyjecia = (String)processContextMap.get("t2_typ_przyjecia");
		String RokPrzyjecia = (String)processContextMap.get("t2_rok_przyjecia");
		
		log.debug("NrZamowienia: + " + NrZamowienia + ", nrPZ: " + NrPZ);
		
		PZ.PrzyjecieZamowienia(sapInterfaceObject, 
							   sProcessId,
							   sActivityId,
							   DataPrzyjecia,
							   NrZamowienia,
							   IloscPrzyjecia,
							   JednostkaZamowienia,
							   NrPozycji,
							   StatusLinii,
							   Dzialanie,
							   NrPZ,
							   TypPrzyjecia,
							   RokPrzyjecia
							   );
		log.debug(sapInterfaceObject.getNrPZ());
		log.debug(sapInterfaceObject.getRokFiskalny());
	
	}
	
	/**
	 * Advances receipt lines after a successful export and returns whether every awaiting line is
	 * now finished. Only rows with status "Oczekiwanie na przyjęcie" change. A row with a PZ
	 * number becomes fully received or closed according to its receipt type, and any other type
	 * splits it into a partly received row plus a new awaiting row. A row without a PZ number is
	 * closed only for "Zamknięcie linii".
	 */
	private static boolean uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap(Map<String, Object> mapa) 
    {
        Boolean czyWszystkoPrzyjete = true;
        log.debug("Tworzenie tablicy");
        
        // Later code addresses columns by position (3 status, 6 ordered quantity, 7 received
        // quantity, 8 receipt date, 9 PZ number, 20 receipt type, 21 value, 22 receipt year), so
        // inserting a column here shifts those meanings.
        String[] COL_IDS = {
                "t2_numer_zapotrzebowania_sap","t2_numer_pozycji_sap","t2_numer_linii_zamowienia_sap","t2_status_linii","t2_indeks_zamowienia","t2_jednostka_zamowienia","t2_ilosc_zamowienia","t2_ilosc_przyjecia","t2_data_przyjecia","t2_numer_pz_sap","t2_numer_mpk_zamowienia",
                "t2_cena_jednostkowa_sap", "t2_waluta", "t2_wartosc", "t2_dostawca_sap", "t2_nip_dostawcy_sap", "t2_numer_dostawcy_sap", "t2_akceptujacy_rozbieznosc_login", "t2_akceptujacy_rozbieznosc", "t2_akceptacja_rozbieznosci", "t2_typ_przyjecia", "t2_wartosc", "t2_rok_przyjecia", "t2_zaklad_dostaw"};
        log.debug("Tablica utworzona");
        
        List<Map<String, String>> listOfRows = DynamicTableFunctions.convertFromMapToListOfMaps(mapa, COL_IDS);

        List<Map<String, String>> listOfRowsToAdd = new ArrayList<Map<String, String>>();
        log.debug("konwersja listy do mapy");
        
        for (Map<String, String> row : listOfRows) 
        {
            String numerPz = row.get(COL_IDS[9]);
            String status = row.get(COL_IDS[3]);
            String akcja = row.get(COL_IDS[20]);
            
            if(status.compareTo("Oczekiwanie na przyj\u0119cie") == 0)
            {
                if(numerPz.compareTo("") != 0)
                {
                    if(akcja.compareTo("Przyj\u0119cie ca\u0142kowite") == 0)
                    {
                        row.put(COL_IDS[3], "Przyj\u0119to ca\u0142kowicie");
                    }
                    else if(akcja.compareTo("Zamkni\u0119cie linii") == 0)
                    {
                        row.put(COL_IDS[3], "Linia zamkni\u0119ta");
                    }
                    else
                    {
                        //przyjecie czastkowe - nowa linia z pozostala do przyjecia iloscia
                        czyWszystkoPrzyjete = false;
                        // The copy is taken before the status change, so the new row keeps
                        // "Oczekiwanie na przyjęcie" and waits for the next receipt.
                        Map<String, String> copyOfRow = new HashMap<String, String>();
                        copyOfRow.putAll(row);

                        row.put(COL_IDS[3], "Przyj\u0119to cz\u0105stkowo");
                        // Quantities are rounded to hundredths as whole numbers before subtracting
                        // to avoid binary fraction error, e.g. ordered 10.5 and received 3.25 give
                        // 1050 - 325 = 725, so 7.25 remains.
                        Double nowaIlosc = (Math.round(Double.valueOf(row.get(COL_IDS[6])) * 100.0) - Math.round(Double.valueOf(row.get(COL_IDS[7])) * 100.0)) / 100.0;
                        copyOfRow.put(COL_IDS[6], nowaIlosc.toString());
                        // The receipt-specific fields of the new row are cleared so it starts as
                        // an unsent line with only the remaining quantity.
                        copyOfRow.put(COL_IDS[7], "");
                        copyOfRow.put(COL_IDS[9], "");
                        copyOfRow.put(COL_IDS[8], "");
                        copyOfRow.put(COL_IDS[20], "");  
                        copyOfRow.put(COL_IDS[22], ""); 
                        copyOfRow.put(COL_IDS[21], "");
                        listOfRowsToAdd.add(copyOfRow);
                    }
                }
                else
                {
                    if(akcja.compareTo("Zamkni\u0119cie linii") == 0)
                    {
                        row.put(COL_IDS[3], "Linia zamkni\u0119ta");
                    }
                    else
                    {
                        czyWszystkoPrzyjete = false;
                    }
                }
            }
        }
        
        // New rows are appended only after the loop, because adding to listOfRows while iterating
        // it would throw ConcurrentModificationException.
        for(Map<String, String> rowToAdd : listOfRowsToAdd)
        {
            listOfRows.add(rowToAdd);
        }
        log.debug("pononwa konwersja listy do mapy");

        // Converts the rows back into ';'-joined column values and overwrites each listed column
        // in the caller's map, which the caller then saves.
        Map<String, Object> newTableColumns = DynamicTableFunctions.convertFromListOfMapsToMap(listOfRows, COL_IDS);
        for(int i = 0; i < COL_IDS.length; i++)
            mapa.put(COL_IDS[i], newTableColumns.get(COL_IDS[i]));

        return czyWszystkoPrzyjete;
    }

}
