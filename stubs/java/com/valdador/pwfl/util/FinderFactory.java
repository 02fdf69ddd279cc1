/*
 * Stand-in for the PlusWorkflow server's finder factory: single instances of the finders.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserFinder;

public class FinderFactory {

	private static final SQLFinder SQL_FINDER = new SQLFinder();

	public static SQLFinder getSQLFinder() {
		return SQL_FINDER;
	}

	// -- engine: processes and activities --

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

}
