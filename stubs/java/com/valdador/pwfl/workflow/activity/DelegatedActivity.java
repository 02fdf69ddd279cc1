/*
 * Stand-in for the PlusWorkflow server's activity delegation: a row of pm_delegatedactivities
 * (the activity of userName is also given to delegatedUserName; redirection when it replaces an
 * inactive user).
 */
package com.valdador.pwfl.workflow.activity;

public class DelegatedActivity {

	private final String activityId;
	private final String userName;
	private final String delegatedUserName;
	private final boolean redirection;

	public DelegatedActivity(String activityId, String userName, String delegatedUserName) {
		this(activityId, userName, delegatedUserName, false);
	}

	public DelegatedActivity(String activityId, String userName, String delegatedUserName, boolean redirection) {
		this.activityId = activityId;
		this.userName = userName;
		this.delegatedUserName = delegatedUserName;
		this.redirection = redirection;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getUserName() {
		return userName;
	}

	public String getDelegatedUserName() {
		return delegatedUserName;
	}

	public boolean isRedirection() {
		return redirection;
	}
}
