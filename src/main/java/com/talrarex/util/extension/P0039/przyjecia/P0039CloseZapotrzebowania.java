/*
 * Closes demand processes after a goods receipt: when this process's "dzialanie" is "KONIEC", it
 * collects the distinct values of "t2_numer_zapotrzebowania_sap" whose matching "t2_status_linii"
 * entry is "Przyjęto całkowicie" or "Oczekiwanie na przyjęcie". For each number, execute finds an
 * "ax_zapot" process through znajdzProcesPoZapotrzebowaniuSap and rebuilds its "t1_status_linii"
 * through stworzLinieUaktualnionychStatusow. It then writes the new statuses into that process and
 * into its open activities whose id lacks "ax_przyj". A waiting activity with no open or accepted
 * positions left gets "dzialanie" set to "KONIEC" and is accepted if not yet started. Any failure
 * is logged, recorded through P0039Tools and rethrown.
 */
package com.talrarex.util.extension.P0039.przyjecia;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class P0039CloseZapotrzebowania {

    private static Logger log = Logger.getLogger(P0039CloseZapotrzebowania.class);

    /**
     * The three parameters carry the Shark transaction, the process id and the activity id in
     * their the_value fields; the casts below throw ClassCastException if a value of another type
     * is passed.
     */
    public static void execute(final AppParameter trans,
            final AppParameter processId, final AppParameter activityId)
            throws Exception {
        log.trace("*************** zapotrzebowania.P0039CloseZapotrzebowania ********");
        final SharkTransaction t = (SharkTransaction) trans.the_value;
        final String sProcessId = (String) processId.the_value;
        final String sActivityId = (String) activityId.the_value;

        String sError = null;

        try {
            final ProcessService processService = ServiceFactory
                    .getProcessService();
            final ActivityService activityService = ServiceFactory
                    .getActivityService();

            final Map<String, Object> processContextMap = processService
                    .getProcessContext(sProcessId);

            final String dzialanie = (String) processContextMap
                    .get("dzialanie");
            // If the context has no "dzialanie", concat throws NullPointerException, which the
            // catch block records and rethrows, so the step fails instead of skipping.
            log.debug("Obecne dzialanie: ".concat(dzialanie));

            if ("KONIEC".equals(dzialanie)) {
                // The limit -1 keeps trailing empty entries so the status list and the number list
                // stay index-aligned, e.g. "A;;" gives three entries; numeryZapSap needs at least
                // as many entries as statusy or the loop throws ArrayIndexOutOfBoundsException.
                final String[] statusy = ((String) processContextMap
                        .get("t2_status_linii")).split(";", -1);
                final String[] numeryZapSap = ((String) processContextMap
                        .get("t2_numer_zapotrzebowania_sap")).split(";", -1);
                // Keeps first-seen order and drops repeats: statuses "Przyjęto
                // całkowicie;X;Oczekiwanie na przyjęcie" with numbers "10;11;10" yield only [10],
                // so each demand process is handled once.
                final ArrayList<String> nrZapSap = new ArrayList<String>();
                for (int i = 0; i < statusy.length; i++) {
                    if ((statusy[i].compareTo("Przyjęto całkowicie") == 0 || statusy[i]
                            .compareTo("Oczekiwanie na przyjęcie") == 0)
                            && !nrZapSap.contains(numeryZapSap[i])) {
                        nrZapSap.add(numeryZapSap[i]);
                    }
                }
                log.debug("Ilość zapotrzebowań do zamknięcia: "
                        + nrZapSap.size());
                for (String zapotrzebowanieSap : nrZapSap) {
                    final String zapProcId = znajdzProcesPoZapotrzebowaniuSap(zapotrzebowanieSap);
                    // The lookup returns "" both when no process matches and when the search
                    // fails, so both cases end in the error branch below.
                    if (zapProcId != null && zapProcId.compareTo("") != 0) {
                        log.debug("Znaleziono proces dla zapotrzebowania: "
                                .concat(zapotrzebowanieSap).concat(
                                        ". Id procesu: ").concat(zapProcId));
                        final Map<String, Object> zapMapa = processService
                                .getProcessContext(zapProcId);
                        // Computed once per demand number and reused for the process map and every
                        // matching activity, so they all receive the same status line.
                        final String noweStatusy = stworzLinieUaktualnionychStatusow(
                                zapMapa, processContextMap, zapotrzebowanieSap);
                        zapMapa.put("t1_status_linii", noweStatusy);
                        // Only running or not-yet-started activities are touched; closed ones keep
                        // their old context.
                        final WfActivity[] wfaArray = SharkFunctions
                                .getWfActivities(
                                        t,
                                        zapProcId,
                                        new String[] { "open.running",
                                                "open.not_running.not_started" });
                        log.debug("Ilość aktywnych zadań w procesie: "
                                + wfaArray.length);
                        for (int i = 0; i < wfaArray.length; i++) {
                            final Map<String, Object> activityMap = SharkFunctions.GetActivityContext(
                                    t, wfaArray[i]);
                            final String zapActId = (String) activityMap
                                    .get("ActivityId");
                            log.debug("ActivityId: ".concat(zapActId));

                            // Activities whose id contains "ax_przyj" are skipped entirely and
                            // keep their current context.
                            if (!zapActId.contains("ax_przyj")) {
                                activityMap.put("t1_status_linii", noweStatusy);
                                log.debug("Nowe statusy linii zapotrzebowań: "
                                        .concat(noweStatusy));
                                // jesli w linii wszystkie pozycje sa zamkniete
                                if (zapActId.indexOf("oczekiwanie") >= 0
                                        && noweStatusy
                                                .indexOf("Oczekiwanie na przyjęcie") < 0
                                        && noweStatusy.indexOf("Zaakceptowana") < 0) {
                                    // Set in both the activity map and zapMapa, so the value
                                    // reaches the process even through the final write of zapMapa
                                    // after the loop.
                                    activityMap.put("dzialanie", "KONIEC");
                                    zapMapa.put("dzialanie", "KONIEC");
                                    log.debug("dzialanie: KONIEC");
                                    final Activity activity = activityService
                                            .getActivity(zapProcId, zapActId);
                                    if (activity == null) {
                                        log.error("activity = null");
                                    } else {
                                        final ActivityState activityState = activity
                                                .getState();
                                        log.debug("state: " + activityState);
                                        // The activity context is stored before the state check
                                        // below, so the new values are in place when the activity
                                        // is accepted.
                                        activityService.setActivityContext(
                                                zapProcId, zapActId,
                                                activityMap);
                                        processService.setProcessContext(
                                                zapProcId, activityMap);
                                        // is offered currently
                                        if (activity.getState() == ActivityState.NOT_STARTED) {
                                            log.debug("Akceptowanie zadania");

                                            // The acceptance is done as the user named by the
                                            // Shark property "SchedulerToolAgent.sharkUsername",
                                            // with double quotes stripped; if the property is
                                            // missing, replaceAll on null throws and the whole
                                            // step fails.
                                            final String username = Shark
                                                    .getInstance()
                                                    .getProperties()
                                                    .getProperty(
                                                            "SchedulerToolAgent.sharkUsername")
                                                    .replaceAll("[\"]", "");
                                            final AcceptationDefinition ad = new AcceptationDefinition(
                                                    zapProcId, zapActId,
                                                    username, "");
                                            // Ownership is ignored so the acceptance goes through
                                            // for this configured user.
                                            ad.setIgnoreOwnerShip(true);
                                            activityService
                                                    .acceptActivity(ad);
                                        }
                                        log.debug("Zamknięto zadanie oczekiwania na przyjęcie.");
                                    }
                                } else {
                                    // Activities that are not waiting, or still have open
                                    // positions, only get the refreshed status line, without
                                    // "dzialanie" changes.
                                    activityService.setActivityContext(
                                            zapProcId, zapActId, activityMap);
                                    processService.setProcessContext(
                                            zapProcId, activityMap);
                                }
                            }
                        }
                        // Written after the activity loop so the updated "t1_status_linii" (and
                        // "KONIEC" when set) reach the demand process even when it has no open
                        // activities.
                        processService.setProcessContext(zapProcId, zapMapa);
                    } else {
                        log
                                .error("Nie udało się znaleźć procesu dla zapotrzebowania SAP o numerze: "
                                        .concat(zapotrzebowanieSap));
                    }
                }

            } else {
                log.debug("Przyjęcie nie jest całkowite, nie zamykamy procesów zapotrzebowań.");
            }

            // Runs on every successful pass, including when "dzialanie" is not "KONIEC".
            processService.setProcessContext(sProcessId, processContextMap);

        } catch (Exception e) {
            // The error text plus the exception is attached as a comment to the current activity
            // before the exception is rethrown to the caller.
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"
                    + e;
            log.error(e.getMessage(), e);
            P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
            P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);

            throw e;
        }

        log.trace("*************** zapotrzebowania.P0039CloseZapotrzebowania finished ********");
    }

    /**
     * Builds the new status line of one demand process. The rows of the t2 table are read from the
     * receipt context through DynamicTableFunctions. Each row for this demand number with status
     * "Przyjęto całkowicie" or type "Zamknięcie linii" marks every demand position with the same
     * number as "Przyjęta". Example: t1_numer_pozycji "10;20", t1_status_linii
     * "Zaakceptowana;Zaakceptowana", one matching row with position "20" gives
     * "Zaakceptowana;Przyjęta".
     */
    private static String stworzLinieUaktualnionychStatusow(
            final Map<String, Object> zapMapa,
            final Map<String, Object> processContextMap,
            final String zapotrzebowanie) {
        String answer = "";
        // Both lists are split with limit -1 and indexed together; a position list longer than the
        // status list throws ArrayIndexOutOfBoundsException, while a shorter one leaves trailing
        // statuses unchanged.
        String[] obecneStatusy = ((String) zapMapa.get("t1_status_linii"))
                .split(";", -1);
        String[] numeryPozycjiZapotrzebowania = ((String) zapMapa
                .get("t1_numer_pozycji")).split(";", -1);
        final String[] COL_IDS = new String[] { "t2_numer_zapotrzebowania_sap",
                "t2_numer_pozycji_sap", "t2_numer_linii_zamowienia_sap",
                "t2_status_linii", "t2_numer_pz_sap", "t2_typ_przyjecia" };
        final List<Map<String, String>> listOfRows = DynamicTableFunctions
                .convertFromMapToListOfMaps(processContextMap, COL_IDS);

        for (Map<String, String> row : listOfRows) {
            final String numer = row.get("t2_numer_zapotrzebowania_sap");
            final String statusLiniiPrzyjecia = row.get("t2_status_linii");
            final String typPrzyjecia = row.get("t2_typ_przyjecia");
            final String numerPozycjiZapotrzebowaniaZPrzyjecia = row
                    .get("t2_numer_pozycji_sap");
            // Unlike execute's filter, a row also counts here when its type is "Zamknięcie linii",
            // whatever its status.
            if (numer.compareTo(zapotrzebowanie) == 0
                    && (statusLiniiPrzyjecia.compareTo("Przyjęto całkowicie") == 0 || typPrzyjecia
                            .compareTo("Zamknięcie linii") == 0)) {
                for (int i = 0; i < numeryPozycjiZapotrzebowania.length; i++) {
                    final String numerPozycjiZapotrzebowania = numeryPozycjiZapotrzebowania[i];
                    if (numerPozycjiZapotrzebowania
                            .compareTo(numerPozycjiZapotrzebowaniaZPrzyjecia) == 0) {
                        obecneStatusy[i] = "Przyjęta";
                    }
                }
            }
        }
        // Joins the statuses back with ";" and no trailing separator; an empty original status
        // string splits into one empty entry and gives "" again.
        for (int i = 0; i < obecneStatusy.length; i++) {
            if (i > 0) {
                answer = answer.concat(";").concat(obecneStatusy[i]);
            } else {
                answer = answer.concat(obecneStatusy[i]);
            }
        }
        return answer;
    }

    /**
     * Returns the id of an "ax_zapot" process whose "nr_zapotrzebowania_sap" equals the given
     * number; when several match, the last search result wins, and "" means not found or failed.
     */
    private static String znajdzProcesPoZapotrzebowaniuSap(
            String zapotrzebowanieSap) {
        final String processDefId = "ax_zapot";
        String processId = "";
        try {
            final ProcessData pd = new ProcessData();
            WorkflowProcess wp = null;
            final org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager
                    .getInstance().getPackageByProcessDefinitionId(
                            processDefId);
            // If no package defines "ax_zapot", pack is null and the resulting exception is caught
            // below, giving "".
            wp = pack.getWorkflowProcess(processDefId);
            final HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();
            hmAdSearchVar.put("procDefId", processDefId);
            hmAdSearchVar
                    .put("nr_zapotrzebowania_sap", zapotrzebowanieSap);
            final ArrayList<String> activeProcVar = new ArrayList<String>();
            activeProcVar.add("numer_zapotrzebowania");
            final ArrayList<String> activeDefVar = new ArrayList<String>();
            activeDefVar.add("procName");
            // The search filters on the process definition and the demand number held in
            // hmAdSearchVar, and also asks for "numer_zapotrzebowania" and "procName", which this
            // method does not read.
            final ArrayList<AdvanceSearchResult> resultOfSearch = pd.search(
                    activeProcVar, activeDefVar, hmAdSearchVar, wp);
            for (AdvanceSearchResult advanceSearchResult : resultOfSearch) {
                final HashMap<String, String> hm = new HashMap<String, String>();
                processId = advanceSearchResult.getProcessId();
                log.debug("ProcessId: ".concat(processId));
            }
        } catch (final Exception e) {
            // Every exception, including one from the search itself, is logged only with this
            // fixed message, without the exception, and processId keeps whatever value it had
            // reached.
            log.error("Błąd inicjalizacji klasy ProcessData.");
        }
        return processId;
    }
}
