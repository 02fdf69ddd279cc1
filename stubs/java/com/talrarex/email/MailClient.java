/*
 * Stand-in for the PlusWorkflow server's older mail client (com.talrarex.email.MailClient):
 * sends a mail through the given SMTP server with javax.mail. The sender's address is the mail
 * account's user (DefaultMailMessageHandler.User); the incoming mail server is not needed to send.
 */
package com.talrarex.email;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailClient {

	private static Logger log = Logger.getLogger(MailClient.class);

	private final String sUser;
	private final String sSMTPUser;
	private final String sPassword;
	private final boolean bSMTPAuth;
	private final Properties props = new Properties();

	/**
	 * @param sMailServer the incoming mail server (not used to send)
	 * @param sSMTPAuth "TRUE"/"FALSE": whether the SMTP server takes the SMTP user and password
	 * @param bSSL whether the SMTP connection is SSL
	 * @param sAddress the address the client is opened for (sendMessage names its own recipient)
	 * @param sStartTLS "true"/"false": whether to switch the SMTP connection to TLS
	 * @param sDebug "true"/"false": javax.mail's protocol trace
	 */
	public MailClient(String sUser, String sSMTPUser, String sPassword, String sMailServer, String sSMTPMailServer,
			String sSMTPPortNo, String sSMTPAuth, boolean bSSL, String sAddress, String sStartTLS, String sDebug) {
		this.sUser = sUser;
		this.sSMTPUser = sSMTPUser;
		this.sPassword = sPassword;
		this.bSMTPAuth = Boolean.parseBoolean(sSMTPAuth);
		props.put("mail.smtp.host", sSMTPMailServer);
		props.put("mail.smtp.port", sSMTPPortNo);
		props.put("mail.smtp.auth", String.valueOf(bSMTPAuth));
		props.put("mail.smtp.ssl.enable", String.valueOf(bSSL));
		props.put("mail.smtp.starttls.enable", String.valueOf(Boolean.parseBoolean(sStartTLS)));
		props.put("mail.debug", String.valueOf(Boolean.parseBoolean(sDebug)));
	}

	public void sendMessage(String sTo, String sSubject, String sContent, boolean bHtml) throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(sUser));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sTo));
		message.setSubject(sSubject, "UTF-8");
		message.setContent(sContent, (bHtml ? "text/html" : "text/plain") + "; charset=UTF-8");
		if (bSMTPAuth) {
			Transport.send(message, sSMTPUser, sPassword);
		} else {
			Transport.send(message);
		}
		log.debug("mail '" + sSubject + "' sent to " + sTo);
	}
}
