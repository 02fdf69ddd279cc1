/*
 * Reads the activity context of a workflow step and looks up three people in the pm_amx_aplikacje
 * table for the context's "zo_Zaklad" value. It writes them back under three "zo_SWR_" keys into
 * both the activity context and the process context. execute is the entry point, and each of the
 * three private lookups runs its own parameterised one-column query with the same WHERE clause. A
 * lookup that throws is only logged and returns what it holds so far, while failures reading or
 * saving the contexts are logged and rethrown. The two IT lookups fall back to "fallbackadm" when
 * no row matches, but the business-owner lookup then returns an empty string.
 */
package com.talrarex.util.extension.AX;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class AXUprawnieniaAssignSWRAgents {

    public static Logger log = Logger.getLogger(AXUprawnieniaAssignSWRAgents.class);

    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception {
        log.trace("************ AXUprawnienia Assign SWR Agents started ************");
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
        try {
            ProcessService ps = ServiceFactory.getProcessService();
            ActivityService as = ServiceFactory.getActivityService();

            // The map read here is changed in place and saved back below, so every existing
            // activity variable is kept alongside the three new keys.
            Map<String, Object> activityContextMap = as.getActivityContext(sProcessId, sActivityId);
            String zaklad = (String) activityContextMap.get("zo_Zaklad");
            String zatwierdzajacyIt = pobierzOpiniujacegoIt(zaklad);
            String wlascicielBiznesowy = pobierzWB(zaklad);
            String administratorIt = pobierzAdministratoraIt(zaklad);
            log.debug("SWR Opiniujacy IT: " + zatwierdzajacyIt + " SWR WB: " + wlascicielBiznesowy
                    + " SWR Admin: " + administratorIt);
            // The value from the ZatwierdzajacyIT column is stored under the OpiniujacyIT key.
            activityContextMap.put("zo_SWR_OpiniujacyIT", zatwierdzajacyIt);
            activityContextMap.put("zo_SWR_OpiekunBiznesowy", wlascicielBiznesowy);
            activityContextMap.put("zo_SWR_AdministratorIt", administratorIt);
            // The same map goes to the activity first and then to the process, so the process
            // receives every activity variable and not only the three new ones.
            as.setActivityContext(sProcessId, sActivityId, activityContextMap);
            ps.setProcessContext(sProcessId, activityContextMap);

        } catch (Exception e) {
            // Logged and rethrown so the caller still sees the failure.
            log.error(e.getMessage(), e);
            throw e;
        }

        log.trace("******** AXUprawnienia Assign SWR Agents finished ********");
    }

    /**
     * Returns the ZatwierdzajacyIT column for the given zaklad, "fallbackadm" when no row matches,
     * or an empty string when the query throws.
     */
    private static String pobierzOpiniujacegoIt(String zaklad) {
        String sZatwierdzajacyIt = "";
        String sQuery = "SELECT kol_aplikacje_ZatwierdzajacyIT "
                + "FROM pm_amx_aplikacje "
                + "WHERE kol_aplikacje_Zaklad = :zaklad";

        SQLBuilder builder = new SQLBuilder(sQuery);
        // Declaring the scalar as STRING makes each row map hold a String under this column name,
        // which the cast below relies on.
        builder.addScalar("kol_aplikacje_ZatwierdzajacyIT", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<>();
        // The key must match the ":zaklad" placeholder in the query text.
        hmWhereCondition.put("zaklad", zaklad);
        builder.setParameters(hmWhereCondition);
        log.debug(sQuery);
        SQLFinder finder = FinderFactory.getSQLFinder();
        try {
            List<Map<String, Object>> list = finder.find(builder);
            log.debug("Znaleziono " + list.size() + " pozycji.");

            if (list.size() != 0) {
                // Each row overwrites the previous value, so with several matches the last row
                // wins: rows "a" then "b" give "b". The query has no ORDER BY, so which row is
                // last depends on the database.
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> mapOfData = list.get(i);
                    sZatwierdzajacyIt = (String) mapOfData.get("kol_aplikacje_ZatwierdzajacyIT");

                }
            } else {
                log.debug("Brak zatwierdzajacego IT");
                // The fallback applies only to an empty result; a row whose column is null still
                // returns null.
                sZatwierdzajacyIt = "fallbackadm";
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return sZatwierdzajacyIt;
    }

    /**
     * Same steps as pobierzOpiniujacegoIt, reading the OpiekunIT column, with the same
     * last-row-wins loop and "fallbackadm" fallback.
     */
    private static String pobierzAdministratoraIt(String zaklad) {
        String sAdministratorIt = "";
        String sQuery = "SELECT kol_aplikacje_OpiekunIT "
                + "FROM pm_amx_aplikacje "
                + "WHERE kol_aplikacje_Zaklad = :zaklad";

        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("kol_aplikacje_OpiekunIT", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<>();
        hmWhereCondition.put("zaklad", zaklad);
        builder.setParameters(hmWhereCondition);
        log.debug(sQuery);
        SQLFinder finder = FinderFactory.getSQLFinder();
        try {
            List<Map<String, Object>> list = finder.find(builder);
            log.debug("Znaleziono " + list.size() + " pozycji.");

            if (list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> mapOfData = list.get(i);
                    sAdministratorIt = (String) mapOfData.get("kol_aplikacje_OpiekunIT");

                }
            } else {
                log.debug("Brak administratora IT");
                sAdministratorIt = "fallbackadm";
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return sAdministratorIt;
    }

    /**
     * Same steps as the other lookups, reading WlascicielBiznesowy, but with no fallback: both an
     * empty result and a failed query return "".
     */
    private static String pobierzWB(String zaklad) {
        String sWb = "";
        String sQuery = "SELECT kol_aplikacje_WlascicielBiznesowy "
                + "FROM pm_amx_aplikacje "
                + "WHERE kol_aplikacje_Zaklad = :zaklad";

        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("kol_aplikacje_WlascicielBiznesowy", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<>();
        hmWhereCondition.put("zaklad", zaklad);
        builder.setParameters(hmWhereCondition);
        log.debug(sQuery);
        SQLFinder finder = FinderFactory.getSQLFinder();
        try {
            List<Map<String, Object>> list = finder.find(builder);
            log.debug("Znaleziono " + list.size() + " pozycji.");

            if (list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> mapOfData = list.get(i);
                    sWb = (String) mapOfData.get("kol_aplikacje_WlascicielBiznesowy");

                }
            } else {
                log.debug("Brak wlasciciela biznesowego");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return sWb;
    }
}
