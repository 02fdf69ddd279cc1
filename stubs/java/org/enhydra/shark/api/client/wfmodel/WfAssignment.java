/*
 * Stand-in for Shark's assignment of an activity to a user: one row of AssignmentsTable.
 * Accepting it makes the user the activity's performer and starts a not started activity.
 */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;

public class WfAssignment {

	private final String processId;
	private final String activityId;
	private final String userId;

	WfAssignment(String processId, String activityId, String userId) {
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
	}

	public void set_accepted_status(SharkTransaction t, boolean accepted) {
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		EngineDatabase.update("UPDATE AssignmentsTable SET isaccepted = ? WHERE activityid = ? AND resourceid = ?",
				accepted, activityId, userId);
		ActivityState next = accepted ? ActivityState.RUNNING : ActivityState.NOT_STARTED;
		if (activity.getState() != next) {
			ServiceFactory.getActivityService().changeState(activity, next);
		}
	}
}
