/*
 * Stand-in for the PlusWorkflow server's older helpers on the Shark client API (engine stand-in,
 * state in the database).
 */
package com.talrarex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;

public class SharkFunctions {

	private static Logger log = Logger.getLogger(SharkFunctions.class);

	/** Releases the transaction. */
	public static void ClearSharkTransaction(SharkTransaction t) {
		try {
			t.release();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static WfProcess GetWfProcess(SharkTransaction t, ExecutionAdministration ea, String processId) {
		return ea.getProcess(t, processId);
	}

	public static WfActivity GetWfActivity(SharkTransaction t, ExecutionAdministration ea, String processId,
			String activityId) {
		return ea.getActivity(t, processId, activityId);
	}

	/** The process, or null when there is none with the id. */
	public static WfProcess getWfProcess(SharkTransaction t, String processId) {
		return ServiceFactory.getProcessService().getProcess(processId, null) == null ? null : new WfProcess(processId);
	}

	public static Map<String, Object> GetProcessContext(SharkTransaction t, WfProcess process) {
		return process.process_context(t);
	}

	public static Map<String, Object> GetActivityContext(SharkTransaction t, WfActivity activity) {
		return activity.process_context(t);
	}

	/** Sets the process context; false when it could not be set. */
	public static Boolean SetProcessContext(SharkTransaction t, WfProcess process, Map<String, Object> context) {
		try {
			process.set_process_context(t, context);
			return true;
		} catch (RuntimeException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/** The activities of the process in one of the states (Shark's names, e.g. open.running). */
	public static WfActivity[] getWfActivities(SharkTransaction t, String processId, String[] states) {
		List<String> wanted = Arrays.asList(states);
		List<WfActivity> activities = new ArrayList<WfActivity>();
		for (Activity activity : FinderFactory.getActivityFinder().findByProcessId(processId)) {
			if (wanted.contains(activity.getState().getSharkName())) {
				activities.add(new WfActivity(processId, activity.getActivityId()));
			}
		}
		return activities.toArray(new WfActivity[activities.size()]);
	}

	public static WfActivity[] getWfActivities(String processId, String[] states) {
		return getWfActivities(null, processId, states);
	}

	/** The activity's definition id, or null when there is no such activity. */
	public static String getActivityDefId(String processId, String activityId) {
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		return activity == null ? null : activity.getActivityDefinitionId();
	}
}
