/*
 * Stand-in for the PlusWorkflow CUF mail settings (com.valdador.cuf.mail.MailConfiguration):
 * the SMTP server, its port, whether it takes a user and password, and the sender's address.
 */
package com.valdador.cuf.mail;

public class MailConfiguration {

	private String host;
	private String smtpPort;
	private boolean smtpAuthEnabled;
	private String sourceMail;
	private String user;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isSmtpAuthEnabled() {
		return smtpAuthEnabled;
	}

	public void setSmtpAuthEnabled(boolean smtpAuthEnabled) {
		this.smtpAuthEnabled = smtpAuthEnabled;
	}

	public String getSourceMail() {
		return sourceMail;
	}

	public void setSourceMail(String sourceMail) {
		this.sourceMail = sourceMail;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
