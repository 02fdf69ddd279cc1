/*
 * Takes the semicolon-separated list in the activity variable "zo_SAP_t1_WlascicielBiznesowy" and
 * removes repeated entries, keeping the order in which they first appear. The result goes under
 * "zo_WlascicielBiznesowy" into both the activity and the process context. Errors are logged and
 * rethrown.
 */
package com.talrarex.util.extension.AX;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AXUprawnieniaAssignWb {

    public static Logger log = Logger.getLogger(AXUprawnieniaAssignWb.class);

    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception {
        log.trace("************ AXUprawnienia Assign WB started ************");
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
        try {
            ProcessService ps = ServiceFactory.getProcessService();
            ActivityService as = ServiceFactory.getActivityService();

            Map<String, Object> activityContextMap = as.getActivityContext(sProcessId, sActivityId);
            // A missing source variable makes the cast yield null and the split throw a
            // NullPointerException, which the catch below logs and rethrows.
            String assignment = pobierzWb(activityContextMap);
            activityContextMap.put("zo_WlascicielBiznesowy", assignment);
            log.debug("Wlasciciele Biznesowi SAP: " + assignment);
            // Activity context is saved first, then the same full map becomes the process context.
            as.setActivityContext(sProcessId, sActivityId, activityContextMap);
            ps.setProcessContext(sProcessId, activityContextMap);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } 

        log.trace("******** AXUprawnienia Assign WB finished ********");
    }

    /**
     * Example: "a;b;a" splits into ["a","b","a"], keeps ["a","b"] and returns "a;b".
     */
    private static String pobierzWb(Map<String, Object> processContextMap) {
        List<String> assignments = new ArrayList<>();
        String answer = "";

        // A limit of -1 keeps trailing empty strings, so "a;" gives ["a",""]; the empty entry
        // survives de-duplication once and the output is again "a;".
        String[] wlascicieleWb = ((String) processContextMap.get("zo_SAP_t1_WlascicielBiznesowy")).split(";", -1);
        for (int i = 0; i < wlascicieleWb.length; i++) {
            if (!assignments.contains(wlascicieleWb[i])) {
                assignments.add(wlascicieleWb[i]);
            }
        }


        for (int j = 0; j < assignments.size(); j++) {
            // The separator goes only between entries, so a single entry comes back without any
            // semicolon.
            if (j > 0) {
                answer = answer.concat(";");
            }
            answer = answer.concat(assignments.get(j));
        }

       
        return answer;
    }

}
