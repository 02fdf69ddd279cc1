/*
 * Stand-in for the PlusWorkflow server's finder factory: single instances of the finders.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserFinder;

public class FinderFactory {

	private static final SQLFinder SQL_FINDER = new SQLFinder();

	public static SQLFinder getSQLFinder() {
		return SQL_FINDER;
	}

	// -- engine: processes and activities --

	private static final ProcessFinder PROCESS_FINDER = new ProcessFinder();
	private static final ActivityFinder ACTIVITY_FINDER = new ActivityFinder();

	public static ProcessFinder getProcessFinder() {
		return PROCESS_FINDER;
	}

	public static ActivityFinder getActivityFinder() {
		return ACTIVITY_FINDER;
	}

	// -- users, structure, substitutions --
	private static final UserFinder USER_FINDER = new UserFinder();
	private static final PositionFinder POSITION_FINDER = new PositionFinder();

	public static UserFinder getUserFinder() {
		return USER_FINDER;
	}

	public static PositionFinder getPositionFinder() {
		return POSITION_FINDER;
	}

	// -- archive --

	private static final DocumentFinder DOCUMENT_FINDER = new DocumentFinder();
	private static final DocumentClassActionFinder DOCUMENT_CLASS_ACTION_FINDER = new DocumentClassActionFinder();

	public static DocumentFinder getDocumentFinder() {
		return DOCUMENT_FINDER;
	}

	public static DocumentClassActionFinder getDocumentClassActionFinder() {
		return DOCUMENT_CLASS_ACTION_FINDER;
	}

}
