/*
 * Stand-in for the PlusWorkflow server's comment store (com.valdador.pwfl.persistence.comments.CommentDAO):
 * writes activity comments into pm_activitycomments.
 */
package com.valdador.pwfl.persistence.comments;

import org.apache.log4j.Logger;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.workflow.EngineDatabase;

public class CommentDAO {

	private static Logger log = Logger.getLogger(CommentDAO.class);

	public static void addComment(CommentsTable comment) {
		try {
			EngineDatabase.update("INSERT INTO pm_activitycomments (processId, activityId, userid, activity_comment,"
					+ " timestamp) VALUES (?, ?, ?, ?, ?)", comment.getProcessId(), comment.getActivityId(),
					comment.getUserId(), comment.getComment(), comment.getTimestamp());
		} catch (IllegalStateException e) {
			log.error(e.getMessage(), e);
			throw new IllegalStateException("Cannot add the comment of process " + comment.getProcessId(), e);
		}
	}
}
