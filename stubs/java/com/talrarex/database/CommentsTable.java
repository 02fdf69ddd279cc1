/*
 * Stand-in for the PlusWorkflow server's comment row (com.talrarex.database.CommentsTable):
 * one comment of a user on an activity, as pm_activitycomments holds it (time in milliseconds).
 */
package com.talrarex.database;

public class CommentsTable {

	private String processId;
	private String activityId;
	private String userId;
	private String comment;
	private long timestamp;

	public CommentsTable(String processId, String activityId, String userId, String comment, long timestamp) {
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
		this.comment = comment;
		this.timestamp = timestamp;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getUserId() {
		return userId;
	}

	public String getComment() {
		return comment;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
