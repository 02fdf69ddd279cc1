/*
 * Stand-in for Shark's activity object: a handle on one row of Activities, working through the
 * PlusWorkflow activity service stand-in (state in the database).
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;

public class WfActivity {

	private final String processId;
	private final String activityId;

	public WfActivity(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
	}

	public WfProcess container(SharkTransaction t) {
		return new WfProcess(processId);
	}

	public String state(SharkTransaction t) {
		return activity().getState().getSharkName();
	}

	/** The activity's variables, with the server's ActivityId and ProccessId naming the activity and its process. */
	public Map<String, Object> process_context(SharkTransaction t) {
		Map<String, Object> context = ServiceFactory.getActivityService().getActivityContext(processId, activityId);
		context.put("ActivityId", activityId);
		context.put("ProccessId", processId);
		return context;
	}

	public void set_process_context(SharkTransaction t, Map<String, Object> context) {
		ServiceFactory.getActivityService().setActivityContext(processId, activityId, context);
	}

	public WfAssignmentIterator get_iterator_assignment(SharkTransaction t) {
		return new WfAssignmentIterator(processId, activityId);
	}

	/** Completes the activity, writing its variables to the process. */
	public void complete(SharkTransaction t) {
		// No following activity is created here, unlike Shark, which moves the process on along
		// its transitions.
		ServiceFactory.getActivityService().complete(processId, activityId);
	}

	public void abort(SharkTransaction t) {
		ServiceFactory.getActivityService().changeState(activity(), ActivityState.ABORTED);
	}

	private Activity activity() {
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		if (activity == null) {
			throw new IllegalStateException("No activity " + activityId + " in process " + processId);
		}
		return activity;
	}
}
