/*
 * Starts a new Agri_zapotrzebowania workflow process from an automatic activity and fills it with
 * supplier and responsible-person data from the current activity's context. execute reads the
 * process and activity ids from the tool-agent parameters and loads that activity's context. It
 * passes the context to P0039Tools.usunPusteZamowienia, then builds the new process with scheduler
 * credentials taken from the Shark properties. Exceptions raised inside the main try block are
 * caught rather than propagated, and their text is added as a comment on the calling activity.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class StartProcessZapotrzebowania {

    private static Logger log = Logger.getLogger(StartProcessZapotrzebowania.class);

    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {
        log.debug("*************** agri.faktury.StartProcessZapotrzebowania ********");
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;

        String sError = null;

        try {
            ProcessService processService = ServiceFactory.getProcessService();
            ActivityService activityService = ServiceFactory.getActivityService();
            // The context map is the only source for every value copied into the new process
            // below, and it is passed to usunPusteZamowienia first.
            Map<String, Object> activityContextMap = activityService.getActivityContext(sProcessId, sActivityId);

            P0039Tools.usunPusteZamowienia(activityContextMap);

            try {
                // Both credentials come from the Shark engine properties with every double-quote
                // character removed, so a configured value of "user" becomes user.
                String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
                String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

                ProcessBuilderDefinition pbd = new ProcessBuilderDefinition("agri_zapot", username, password, "Agri_zapotrzebowania");
                log.debug("Tworzenie procesu - packageId: " + pbd.getPackageId() + " processDefId: " + pbd.getProcessDefId());

                Map<String, Object> zapotrzebowanieMap = new HashMap<>();
                // The responsible person from the source activity is written twice, with login and
                // display name: once as the creator here and once as the recipient below.
                zapotrzebowanieMap.put("tworzacy_zapotrzebowanie_login", activityContextMap.get("osoba_odpowiedzialna_login"));
                zapotrzebowanieMap.put("tworzacy_zapotrzebowanie", activityContextMap.get("osoba_odpowiedzialna"));

                zapotrzebowanieMap.put("nazwa_dostawcy", activityContextMap.get("nazwa_dostawcy"));
                zapotrzebowanieMap.put("miasto", activityContextMap.get("miasto"));
                zapotrzebowanieMap.put("kod_pocztowy", activityContextMap.get("kod_pocztowy"));
                zapotrzebowanieMap.put("ulica", activityContextMap.get("ulica"));
                zapotrzebowanieMap.put("kraj", activityContextMap.get("kraj"));
                // Source and target keys differ here: nr_dostawcy_sap becomes numer_dostawcy_sap,
                // and on the next line nip_dostawcy_sap becomes nip_dostawcy.
                zapotrzebowanieMap.put("numer_dostawcy_sap", activityContextMap.get("nr_dostawcy_sap"));
                zapotrzebowanieMap.put("nip_dostawcy", activityContextMap.get("nip_dostawcy_sap"));
                zapotrzebowanieMap.put("waluta", activityContextMap.get("waluta"));

                zapotrzebowanieMap.put("zapotrzebowanie_dla_login", activityContextMap.get("osoba_odpowiedzialna_login"));
                zapotrzebowanieMap.put("zapotrzebowanie_dla", activityContextMap.get("osoba_odpowiedzialna"));

                pbd.setVariables(zapotrzebowanieMap);

                String created_proc_id = processService.createProcess(pbd);
                log.debug("Proces utworzony. created_proc_id: " + created_proc_id);

            } catch (Exception e) {
                // Logs creation failures with their own message, then rethrows so the outer
                // handler records them on the activity.
                log.error("Błąd podzczas tworzenia procesu przyjęcia.");
                log.error(e.getMessage(), e);
                throw e;
            }

        } catch (Exception e) {
            // The text appends the exception's toString, so the activity comment carries its class
            // and message.
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
            log.error(e.getMessage(), e);
        } finally {

            // A comment is written only when an error was recorded, so a successful run adds no
            // comment to the activity.
            if (sError != null) {
                P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
            }
        }

        log.debug("*************** agri.faktury.StartProcessZapotrzebowania finished ********");
    }

}
