/*
 * Stand-in for the PlusWorkflow server's description of an activity acceptation: which activity,
 * by which user, with which action; ignoreOwnerShip lets a user who is not assigned accept it.
 */
package com.valdador.pwfl.workflow.activity.util;

public class AcceptationDefinition {

	private final String processId;
	private final String activityId;
	private final String userName;
	private final String actionName;
	private boolean ignoreOwnerShip;

	public AcceptationDefinition(String processId, String activityId, String userName, String actionName) {
		this.processId = processId;
		this.activityId = activityId;
		this.userName = userName;
		this.actionName = actionName;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getUserName() {
		return userName;
	}

	public String getActionName() {
		return actionName;
	}

	public boolean isIgnoreOwnerShip() {
		return ignoreOwnerShip;
	}

	public void setIgnoreOwnerShip(boolean ignoreOwnerShip) {
		this.ignoreOwnerShip = ignoreOwnerShip;
	}
}
