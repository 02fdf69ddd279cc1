/*
 * Stand-in for the PlusWorkflow server's activity: one row of Activities.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Date;
import java.util.Map;

public class Activity {

	private final String activityId;
	private final String processId;
	private final String activityDefinitionId;
	private final String name;
	private final ActivityState state;
	private final Date lastStateTime;

	Activity(Map<String, Object> row) {
		activityId = (String) row.get("ID");
		processId = (String) row.get("PROCESSID");
		activityDefinitionId = (String) row.get("ACTIVITYDEFINITIONID");
		name = (String) row.get("NAME");
		state = ActivityState.fromCode((String) row.get("STATE"));
		lastStateTime = (Date) row.get("LASTSTATETIME");
	}

	public String getActivityId() {
		return activityId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public String getName() {
		return name;
	}

	public ActivityState getState() {
		return state;
	}

	public Date getLastStateTime() {
		return lastStateTime;
	}

	@Override
	public String toString() {
		return activityId + " (" + activityDefinitionId + ", " + state + ")";
	}
}
