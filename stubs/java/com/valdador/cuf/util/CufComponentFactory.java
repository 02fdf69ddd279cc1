/*
 * Stand-in for the PlusWorkflow CUF component factory: single instances of the CUF components.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.sql.query.QueryExecutor;

public class CufComponentFactory {

	// -- archive: SQL query executor --

	private static final QueryExecutor QUERY_EXECUTOR = new QueryExecutor();

	public static QueryExecutor getQueryExecutor() {
		return QUERY_EXECUTOR;
	}

	// -- mail --
	private static final MailSender mailSender = new MailSender();

	public static MailSender getMailSender() {
		return mailSender;
	}

}
