/*
 * Stand-in for the PlusWorkflow CUF mail sender (com.valdador.cuf.mail.MailSender): fills the
 * template file with the variables (each ${name} replaced by its value) and sends it as an HTML
 * mail through the SMTP server of the configuration, with javax.mail.
 */
package com.valdador.cuf.mail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailSender {

	private static Logger log = Logger.getLogger(MailSender.class);

	/** Sends one mail to all the recipients. */
	public void send(MailConfiguration cfg, TemplateMailContent content, List<String> recipients) {
		try {
			String body = new String(Files.readAllBytes(Paths.get(content.getTemplatePath())), StandardCharsets.UTF_8);
			for (Map.Entry<String, String> var : content.getVariables().entrySet()) {
				body = body.replace("${" + var.getKey() + "}", var.getValue() == null ? "" : var.getValue());
			}
			Properties props = new Properties();
			props.put("mail.smtp.host", cfg.getHost());
			props.put("mail.smtp.port", cfg.getSmtpPort());
			props.put("mail.smtp.auth", String.valueOf(cfg.isSmtpAuthEnabled()));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(cfg.getSourceMail()));
			for (String recipient : recipients) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			message.setSubject(content.getSubject(), "UTF-8");
			message.setContent(body, "text/html; charset=UTF-8");
			if (cfg.isSmtpAuthEnabled()) {
				Transport.send(message, cfg.getUser(), cfg.getPassword());
			} else {
				Transport.send(message);
			}
			log.debug("mail '" + content.getSubject() + "' sent to " + recipients);
		} catch (IOException | MessagingException e) {
			throw new IllegalStateException("Cannot send the mail '" + content.getSubject() + "' to " + recipients, e);
		}
	}
}
