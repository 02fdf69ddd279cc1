/*
 * Stand-in for the PlusWorkflow CUF component factory: single instances of the CUF components.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.mail.MailSender;

public class CufComponentFactory {

	// -- archive: SQL query executor --

	// -- mail --
	private static final MailSender mailSender = new MailSender();

	public static MailSender getMailSender() {
		return mailSender;
	}

}
