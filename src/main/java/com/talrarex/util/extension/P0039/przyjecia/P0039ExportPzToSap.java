/*
 * Posts a goods receipt (PZ) for a purchase order line to SAP from a Shark workflow activity and
 * records the outcome in the workflow. execute reads the activity context map. sendToSAP pulls the
 * receipt fields from it and passes them to PZ.PrzyjecieZamowienia, which fills an
 * SAPInterfaceObjectPZ with the PZ number, fiscal year, status and messages. On success, the
 * number and year are stored and the t2 receipt rows are updated, possibly adding a row for the
 * unreceived remainder; "dzialanie" is then set to the next step. The map is saved to both the
 * process and activity context, and any messages become a dated comment.
 */
package com.talrarex.util.extension.P0039.przyjecia;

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
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Holds no state except the logger; all work goes through the static execute entry point.
 */
public class P0039ExportPzToSap{
	private static Logger log = Logger.getLogger(P0039ExportPzToSap.class);

    /**
     * Each AppParameter's the_value is cast: trans to SharkTransaction, processId and activityId
     * to String. Any exception is logged, a fixed comment is added, pobierzIZapiszMape is called,
     * and a new Exception with a fixed message is thrown.
     */
    public static void execute(AppParameter trans, AppParameter processId,
            AppParameter activityId) throws Exception {
        log.debug("*************** zapotrzebowania.P0039ExportPzToSap ********");
        SharkTransaction t = (SharkTransaction) trans.the_value;

        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
        String sError = null;

        try {
            Map<String, Object> activityContextMap;
            ProcessService processService = ServiceFactory.getProcessService();
            ActivityService activityService = ServiceFactory.getActivityService();

            // This one map is read by sendToSAP, changed by the row update, and saved at the end.
            activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);

            SAPInterfaceObjectPZ sapInterfaceObject = new SAPInterfaceObjectPZ();

            sendToSAP(sapInterfaceObject, sProcessId, sActivityId, activityContextMap);

            log.debug("NR PZ: " + sapInterfaceObject.getNrPZ() + " Rok Przyjecia: " + sapInterfaceObject.getRokFiskalny());

            String nrPZ = sapInterfaceObject.getNrPZ();
            String rokPrzyjecia = sapInterfaceObject.getRokFiskalny();

            boolean czyEksportUdany = false;

            if (sapInterfaceObject != null) {
                // showComments joins the messages collected during the SAP call with "<BR>" so
                // that they display as separate lines.
                sError = sapInterfaceObject.showComments("<BR>");
                String sStatusEksportu = sapInterfaceObject.getsStatus();

                // An empty or null PZ number counts as a failure even if SAP did not report ERROR:
                // message ws_pz_001 is used and the status is forced to ERROR.
                if (nrPZ == null || nrPZ.equals("")) {
                    sError += CommentsMethods.getComments("ws_pz_001");
                    sapInterfaceObject.setsStatus("ERROR");
                    sStatusEksportu = sapInterfaceObject.getsStatus();
                }

                sError = sapInterfaceObject.showComments("<BR>");

                // The comparison ignores case, so "error" and "Error" also mark the export as
                // failed.
                if (sStatusEksportu.equalsIgnoreCase("ERROR")) {
                    czyEksportUdany = false;
                } else {
                    czyEksportUdany = true;
                }
            }

            if (czyEksportUdany) {
                // Stored before the row update, which reads the t2_ keys from this same map.
                activityContextMap.put("t2_numer_pz_sap", nrPZ);
                activityContextMap.put("t2_rok_przyjecia", rokPrzyjecia);

                Boolean czyWszystkoPrzyjete = uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap(activityContextMap);

                // KONIEC means every waiting row is finished. KOLEJNE PRZYJECIE means some
                // quantity is still open, so another receipt round follows.
                if (czyWszystkoPrzyjete) {
                    activityContextMap.put("dzialanie", "KONIEC");
                    log.debug("Przyjecie towaru - calkowite");
                } else {
                    activityContextMap.put("dzialanie", "KOLEJNE PRZYJECIE");
                    log.debug("Przyjecie towaru - koniec - uaktualniono dane" );
                }
            } else {
                log.debug("BLAD EKSPORTU");
                activityContextMap.put("dzialanie", "BLAD EKSPORTU");
            }



            String dzialanie = (String) activityContextMap.get("dzialanie");
            log.debug("Nowe dzialanie: " +dzialanie);
            // The same map goes to both the process and the activity context, so the new dzialanie
            // and t2 columns are visible at both levels.
            processService.setProcessContext(sProcessId, activityContextMap);
            activityService.setActivityContext(sProcessId, sActivityId, activityContextMap);

            log.debug("error msg: " +sError);
            // A comment is added only when there is message text, so a clean export leaves no
            // empty comment.
            if (sError != null && (!sError.equals(""))) {
                P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId,
                        sError);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.";
            P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
            P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
            throw (new Exception("Błąd podczas eksportu danych do SAP"));
        }


        log.trace("*************** zapotrzebowania.P0039ExportPzToSap finished ********");
    }

    /**
     * Reads ten context values as Strings (a non-String value throws ClassCastException) and
     * passes them on unchanged. The results come back only through sapInterfaceObject.
     */
    private static void sendToSAP(SAPInterfaceObjectPZ sapInterfaceObject, String sProcessId,
            String sActivityId, Map<String, Object> processContextMap)
            throws Exception {

        String DataPrzyjecia = (String)processContextMap.get("t2_data_przyjecia");
        String NrZamowienia = (String)processContextMap.get("numer_zamowienia");
        String IloscPrzyjecia = (String) processContextMap.get("t2_ilosc_przyjecia");
        String JednostkaZamowienia = (String) processContextMap.get("t2_jednostka_zamowienia");
        String NrPozycji = (String) processContextMap.get("t2_numer_linii_zamowienia_sap");
        String StatusLinii = (String) processContextMap.get("t2_status_linii");

        String Dzialanie = (String) processContextMap.get("dzialanie");
        // The PZ number and year from an earlier round are passed too, along with the requested
        // action.
        String NrPZ = (String) processContextMap.get("t2_numer_pz_sap");
        String TypPrzyjecia = (String) processContextMap.get("t2_typ_przyjecia");
        String RokPrzyjecia = (String) processContextMap.get("t2_rok_przyjecia");

        log.debug("NrZamowienia: + " + NrZamowienia + ", nrPZ: " + NrPZ);

        PZ.PrzyjecieZamowienia(sapInterfaceObject, sProcessId, sActivityId,
                DataPrzyjecia, NrZamowienia, IloscPrzyjecia, JednostkaZamowienia,
                NrPozycji, StatusLinii, Dzialanie,
                NrPZ, TypPrzyjecia, RokPrzyjecia );

        log.debug(sapInterfaceObject.getNrPZ());
        log.debug(sapInterfaceObject.getRokFiskalny());
    }

    /**
     * Metoda uaktualnia status przyjecia w linii przyjecia (t2)
     * Jesli ilosc przyjecia < ilosc zamowienia to tworzona jest nowa linia przyjecia zawierajaca ilosc nieprzyjeta
     * Jesli nie mialo miejsca dane przyjecie to pozostawiane sa w niezmienione
     * @param mapa
     * @return Czy wszystko zostalo przyjete?
     */
    private static Boolean uaktualnienieLiniiPrzyjeciaPoWyslaniuDoSap(Map<String, Object> mapa) {
        // Starts true and turns false only when a waiting row is partly received or left without a
        // PZ and not closed.
        Boolean czyWszystkoPrzyjete = true;

        log.debug("Tworzenie tablicy");
        final String[] COL_IDS = { "t2_numer_zapotrzebowania_sap",
                                    "t2_numer_pozycji_sap",
                                    "t2_numer_linii_zamowienia_sap",
                                    "t2_status_linii",
                                    "t2_indeks_zamowienia",
                                    "t2_jednostka_zamowienia",
                                    "t2_ilosc_zamowienia",
                                    "t2_ilosc_przyjecia",
                                    "t2_data_przyjecia",
                                    "t2_numer_pz_sap",
                                    "t2_numer_mpk_zamowienia",
                                    "t2_cena_jednostkowa_sap",
                                    "t2_waluta",
                                    "t2_wartosc",
                                    "t2_dostawca_sap",
                                    "t2_nip_dostawcy_sap",
                                    "t2_numer_dostawcy_sap",
                                    "t2_akceptujacy_rozbieznosc_login",
                                    "t2_akceptujacy_rozbieznosc",
                                    "t2_akceptacja_rozbieznosci",
                                    "t2_typ_przyjecia",
                                    "t2_wartosc",
                                    "t2_rok_przyjecia"};
        log.debug("Tablica utworzona");

        // Turns the column-oriented t2 table in the context into one map per row, keyed by
        // COL_IDS.
        List<Map<String,String>> listOfRows = DynamicTableFunctions.
                                                convertFromMapToListOfMaps(
                                                        mapa, COL_IDS );

        List<Map<String,String>> listOfRowsToAdd = new ArrayList<Map<String,String>>();

        String numerPz, status, akcja;
        log.debug("konwersja listy do mapy");
        // Only rows still "Oczekiwanie na przyjęcie" change; all other rows pass through as they
        // are. A null status, PZ number or receipt type makes compareTo throw, and the exception
        // ends in execute's catch block.
        for (Map<String, String> row: listOfRows) {

            numerPz = row.get("t2_numer_pz_sap");
            status = row.get("t2_status_linii");
            akcja = row.get("t2_typ_przyjecia");
            
            if(status.compareTo("Oczekiwanie na przyjęcie") == 0){
                // A non-empty PZ number means this row was received in the current SAP export.
                if(numerPz.compareTo("") != 0){
                    if(akcja.compareTo("Przyjęcie całkowite") == 0){
                        //przyjęto całkowicie
                        row.put("t2_status_linii", "Przyjęto całkowicie");
                    }
                    else if(akcja.compareTo("Zamknięcie linii") == 0){
                        //linia zamknięta
                        row.put("t2_status_linii", "Linia zamknięta");
                    }else{
                    //przyjęto częściowo
                    czyWszystkoPrzyjete = false;

                    // The copy is taken before the status changes, so the new row keeps the
                    // waiting status for the next receipt round.
                    Map<String,String> copyOfRow = new HashMap<String, String>();
                    copyOfRow.putAll(row);

                    row.put("t2_status_linii", "Przyjęto cząstkowo");

                    // Both quantities are rounded to hundredths as longs before subtracting, which
                    // avoids floating-point residue. Example: ordered 10.5 and received 3.25 gives
                    // 1050 - 325 = 725, then 725 / 100.0 = 7.25.
                    Double nowaIlosc = (Math.round(Double.valueOf(row.get("t2_ilosc_zamowienia"))*100)
                            - Math.round(Double.valueOf(row.get("t2_ilosc_przyjecia"))*100)) / 100.0;

                    // The remainder row carries the open quantity, and its receipt fields are
                    // cleared so that it waits for a new PZ.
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
                else if(akcja.compareTo("Zamknięcie linii") == 0){
                    //linia zamknięta
                    row.put("t2_status_linii", "Linia zamknięta");
                }else{
                    //niepełne przyjęcie
                    czyWszystkoPrzyjete = false;
                }
            }
        }

        // New rows are appended only after the loop, because adding to listOfRows while iterating
        // it would throw ConcurrentModificationException. This also keeps the new rows from being
        // processed in the same pass.
        for (Map<String, String> rowToAdd : listOfRowsToAdd) {
            listOfRows.add(rowToAdd);
        }

        log.debug("pononwa konwersja listy do mapy");
        Map<String, Object> newTableColumns = DynamicTableFunctions
                .convertFromListOfMapsToMap(listOfRows, COL_IDS);

        // Each column from the rebuilt table replaces the old value in mapa, so the added rows
        // reach the saved context.
        for (int i = 0; i < COL_IDS.length; i++) {
            mapa.put(COL_IDS[i], newTableColumns.get(COL_IDS[i]));
        }

        // The flag covers only rows that were waiting at the start of this call; rows in other
        // states do not affect it.
        return czyWszystkoPrzyjete;
    }

}
