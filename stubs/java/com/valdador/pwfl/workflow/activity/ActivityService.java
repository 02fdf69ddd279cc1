/*
 * Stand-in for the PlusWorkflow server's activity service. Activities are rows of Activities, their
 * variables rows of ActivityVariables; the activity context is the process context with the
 * activity's own variables over it. The stand-in does not run process definitions: accepting an
 * activity completes it and writes its variables to the process, and no next activity is created.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

public class ActivityService {

	private static Logger log = Logger.getLogger(ActivityService.class);

	public Activity getActivity(String processId, String activityId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT Id, ProcessId, ActivityDefinitionId, Name, State,"
				+ " LastStateTime FROM Activities WHERE ProcessId = ? AND Id = ?", processId, activityId);
		return row == null ? null : new Activity(row);
	}

	/** The paths to fetch with the activity do not matter here: everything is read at once. */
	public Activity getActivity(String processId, String activityId, String[] fetch) {
		return getActivity(processId, activityId);
	}

	public Map<String, Object> getActivityContext(String processId, String activityId) {
		existing(processId, activityId);
		Map<String, Object> context = EngineDatabase.readVariables("ProcessVariables", "ProcessId", processId);
		context.putAll(EngineDatabase.readVariables("ActivityVariables", "ActivityId", activityId));
		return context;
	}

	public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
		existing(processId, activityId);
		EngineDatabase.writeVariables("ActivityVariables", "ActivityId", activityId, context);
	}

	/**
	 * Completes an open activity for the user: the user must be assigned to it (or have it delegated)
	 * unless the definition ignores the ownership.
	 */
	public void acceptActivity(AcceptationDefinition definition) {
		Activity activity = existing(definition.getProcessId(), definition.getActivityId());
		if (!definition.isIgnoreOwnerShip() && EngineDatabase.queryOne("SELECT 1 FROM AssignmentsTable WHERE activityid = ?"
				+ " AND resourceid = ? UNION SELECT 1 FROM pm_delegatedactivities WHERE activityid = ? AND delegateduser = ?",
				activity.getActivityId(), definition.getUserName(), activity.getActivityId(),
				definition.getUserName()) == null) {
			throw new IllegalStateException("Activity " + activity.getActivityId() + " is not assigned to "
					+ definition.getUserName());
		}
		EngineDatabase.update("UPDATE AssignmentsTable SET isaccepted = TRUE WHERE activityid = ? AND resourceid = ?",
				activity.getActivityId(), definition.getUserName());
		complete(activity.getProcessId(), activity.getActivityId());
		log.debug("Activity " + activity.getActivityId() + " accepted by " + definition.getUserName() + " ("
				+ definition.getActionName() + ")");
	}

	/** Closes an open activity as completed, writing its variables to the process. */
	public void complete(String processId, String activityId) {
		Activity activity = existing(processId, activityId);
		ServiceFactory.getProcessService().setProcessContext(processId,
				EngineDatabase.readVariables("ActivityVariables", "ActivityId", activityId));
		changeState(activity, ActivityState.COMPLETED);
	}

	/** Moves an open activity to another state. */
	public void changeState(Activity activity, ActivityState state) {
		if (!activity.getState().isOpen()) {
			throw new IllegalStateException("Activity " + activity.getActivityId() + " is already "
					+ activity.getState().getSharkName());
		}
		EngineDatabase.update("UPDATE Activities SET State = ?, LastStateTime = ? WHERE Id = ?", state.getCode(),
				new Date(), activity.getActivityId());
	}

	public void addActivityDelegation(DelegatedActivity delegation) {
		if (EngineDatabase.queryOne("SELECT 1 FROM pm_delegatedactivities WHERE activityid = ? AND userid = ?"
				+ " AND delegateduser = ?", delegation.getActivityId(), delegation.getUserName(),
				delegation.getDelegatedUserName()) == null) {
			EngineDatabase.update("INSERT INTO pm_delegatedactivities (activityid, userid, delegateduser, redirection)"
					+ " VALUES (?, ?, ?, ?)", delegation.getActivityId(), delegation.getUserName(),
					delegation.getDelegatedUserName(), delegation.isRedirection());
		}
	}

	private Activity existing(String processId, String activityId) {
		Activity activity = getActivity(processId, activityId);
		if (activity == null) {
			throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
		}
		return activity;
	}
}
