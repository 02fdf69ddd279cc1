/*
 * Stand-in for the PlusWorkflow server's activity form as a validator sees it: the activity, the
 * signed-in user, the pressed action and the variables as the form holds them (text, a dynamic
 * table column being its cells joined by ';').
 */
package com.valdador.pwfl.form.util.object;

import java.util.Map;

public class CustomActivityForm {

	private final String processId;
	private final String activityId;
	private final String activityDefId;
	private final String userId;
	private final String actionName;
	private final Map<String, String> variables;

	public CustomActivityForm(String processId, String activityId, String activityDefId, String userId,
			String actionName, Map<String, String> variables) {
		this.processId = processId;
		this.activityId = activityId;
		this.activityDefId = activityDefId;
		this.userId = userId;
		this.actionName = actionName;
		this.variables = variables;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public String getUserId() {
		return userId;
	}

	public String getActionName() {
		return actionName;
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
