/*
 * Stand-in for the PlusWorkflow server's finder factory: single instances of the finders.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentFinder;

public class FinderFactory {

	private static final SQLFinder SQL_FINDER = new SQLFinder();

	public static SQLFinder getSQLFinder() {
		return SQL_FINDER;
	}

	// -- engine: processes and activities --

	// -- users, structure, substitutions --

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
