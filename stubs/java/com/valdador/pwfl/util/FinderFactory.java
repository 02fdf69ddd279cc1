/*
 * Stand-in for the PlusWorkflow server's finder factory: single instances of the finders.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;

public class FinderFactory {

	private static final SQLFinder SQL_FINDER = new SQLFinder();

	public static SQLFinder getSQLFinder() {
		return SQL_FINDER;
	}

	// -- engine: processes and activities --

	// -- users, structure, substitutions --

	// -- archive --

}
