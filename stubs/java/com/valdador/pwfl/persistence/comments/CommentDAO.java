/*
 * Stand-in for the PlusWorkflow server's comment store (com.valdador.pwfl.persistence.comments.CommentDAO):
 * writes activity comments into pm_activitycomments.
 */
package com.valdador.pwfl.persistence.comments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.database.DBUtils;

public class CommentDAO {

	private static Logger log = Logger.getLogger(CommentDAO.class);

	public static void addComment(CommentsTable comment) {
		try (Connection con = DBUtils.connectToDB();
				PreparedStatement ps = con.prepareStatement("INSERT INTO pm_activitycomments"
						+ " (processId, activityId, userid, activity_comment, timestamp) VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, comment.getProcessId());
			ps.setString(2, comment.getActivityId());
			ps.setString(3, comment.getUserId());
			ps.setString(4, comment.getComment());
			ps.setLong(5, comment.getTimestamp());
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new IllegalStateException("Cannot add the comment of process " + comment.getProcessId(), e);
		}
	}
}
