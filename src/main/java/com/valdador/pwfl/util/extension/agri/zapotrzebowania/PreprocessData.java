/*
 * Prepares a workflow activity's context for a new requisition. It reads the creator's login from
 * the activity context, stores the creator's real name, and records the creator as the recipient
 * when they hold a given role. It then builds a yearly sequential requisition number, prefixed by
 * a unit letter code. The updated map is written to both the process and the activity context. A
 * missing unit list and any exception are passed to P0039Tools.dodajKomentarzDzisiaj, and
 * exceptions are rethrown.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PreprocessData {

    public static Logger log = Logger
	.getLogger(PreprocessData.class);

    @SuppressWarnings("deprecation")
    public static void execute(AppParameter trans, AppParameter processId,
	    AppParameter activityId) throws Exception {

	log.debug("*************** agri.zapotrzebowania.PreprocessData ********");

	String sProcessId = (String) processId.the_value;
	String sActivityId = (String) activityId.the_value;

	String sError = null;

	try {

	    ProcessService processService = ServiceFactory.getProcessService();
	    ActivityService activityService = ServiceFactory
		    .getActivityService();

	    Map<String, Object> activityContextMap = activityService
		    .getActivityContext(sProcessId, sActivityId);

	    // pobieranie danych w jakiej osobie tworzone jest zapotrzebowanie
	    String zapotrzebowujacy = (String) activityContextMap
		    .get("tworzacy_zapotrzebowanie_login");
	    log.debug("zapotrzebowujacy = " + zapotrzebowujacy);
	    String daneZapotrzebowujacy = Tools
		    .GetRealUserName(zapotrzebowujacy);
	    activityContextMap.put("tworzacy_zapotrzebowanie",
		    daneZapotrzebowujacy);

	    // The recipient fields are filled only when this role check returns true; otherwise they
	    // keep whatever the context already held.
	    Boolean czyZapotrzebowujacy = P0039Tools
		    .sprawdzCzyOsobaPosiadaRole(zapotrzebowujacy,
			    "Agri_zapotrzebowania", "agri_zapot",
			    "zapZapotrzebowujacy");

	    if (czyZapotrzebowujacy) {
		log.debug("zapotrzebowujacy: " + zapotrzebowujacy
			+ ", posiada role zapZapotrzebowujacy");

		activityContextMap.put("zapotrzebowanie_dla_login",
			zapotrzebowujacy);
		activityContextMap.put("zapotrzebowanie_dla",
			daneZapotrzebowujacy);
	    }

	    // ustalanie skrót na podstawie jednostki - do numeru zapotrzebowania
	    ArrayList<String> alJednostki = P0039Tools
		    .pobierzJednostkiPoOsobie(zapotrzebowujacy);
	    // The first unit whose letter code is not null wins; if none has one, the prefix stays
	    // empty.
	    String skrotJednostki = "";
	    if (alJednostki != null) {
		for (String jednostka : alJednostki) {
		    String kodJednostki = P0039Tools
			    .pobierzLitereKoduPoNazwieJednostki(jednostka);
		    if (kodJednostki != null) {
			skrotJednostki = kodJednostki;
			break;
		    }
		}
	    } else {
		// A null unit list does not stop processing: the number is still generated with an empty
		// prefix, and the error is kept to be commented after saving.
		sError = "Brak jednostki dla użytkownika " + zapotrzebowujacy;
		log.error(sError);
	    }

	    // skrót działu pozostaje pusty
	    String skrotDzialu = "";

	    // numer zapotrzebowania do bazy i wydruku
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
	    String rok = sdf.format(new Date());
	    // The sequence name combines prefix, division abbreviation and year, so each unit gets a
	    // separate counter per calendar year.
	    Long numer = SequenceUtils.nextValue("seq_nr_zapot_"
		    .concat(skrotJednostki).concat(skrotDzialu).concat(rok));

	    DecimalFormat df = new DecimalFormat("00000");
	    // For example, prefix "K" and sequence value 42 give "K00042-" followed by the four-digit
	    // year.
	    String numerZapotrzebowania = skrotJednostki.concat(skrotDzialu)
		    .concat(df.format(numer)).concat("-").concat(rok);

	    activityContextMap.put("numer_zapotrzebowania", numerZapotrzebowania);

	    // The same map, now holding the new keys, is saved at both process and activity level.
	    processService.setProcessContext(sProcessId, activityContextMap);
	    activityService.setActivityContext(sProcessId, sActivityId,
		    activityContextMap);

	    log.error("error_msg: " + sError);
	    if (sError != null) {
		P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId,
			sError);
	    }

	} catch (Exception e) {
	    sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"
		    + e;
	    log.error(e.getMessage(), e);
	    P0039Tools.dodajKomentarzDzisiaj(sProcessId, sActivityId, sError);
	    // The error comment and map handling run before rethrowing, so the caller still sees the
	    // failure.
	    P0039Tools.pobierzIZapiszMape(sProcessId, sActivityId);
	    throw e;
	}

	log.debug("*************** agri.zapotrzebowania.PreprocessData finished ********");
    }

}
