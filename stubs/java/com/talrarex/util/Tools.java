/*
 * Stand-in for the PlusWorkflow server's older helper class com.talrarex.util.Tools.
 */
package com.talrarex.util;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

import com.valdador.pwfl.workflow.EngineDatabase;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.commons.lang.StringEscapeUtils;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Properties;
import javax.mail.MessagingException;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import com.talrarex.email.MailClient;
import com.valdador.pwfl.workflow.activity.Activity;

public class Tools {

	// -- engine: processes and activities --

	/**
	 * Gives a newly created process the initial values of its definition's variables
	 * (ProcessDefinitionVariables).
	 */
	public static void SetDefaultVariablesForCreateProcess(SharkTransaction t, String userName, WfProcess process,
			String processDefId, Package pack) {
		Map<String, Object> variables = new HashMap<String, Object>();
		for (Map<String, Object> row : EngineDatabase.query("SELECT Name, InitialValue FROM ProcessDefinitionVariables"
				+ " WHERE ProcessDefinitionId = ?", processDefId)) {
			variables.put((String) row.get("NAME"), row.get("INITIALVALUE"));
		}
		process.set_process_context(t, variables);
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	// -- users, structure, substitutions --
	/** The user's first and last name from UserTable; the user name itself when there are none. */
	public static String GetRealUserName(String userName) {
		User user = ServiceFactory.getUserService().getUser(userName);
		return user == null || user.getFullName().isEmpty() ? userName : user.getFullName();
	}

	// -- archive --

	/**
	 * Fills the XML template of the id with the process's variables (${name}) and the values of the
	 * custom maps (${mapName.name}), and stores the result as a new document of the class, attached
	 * to the process. (The server renders the filled template to PDF; the stand-in stores it as it is.)
	 */
	public static WfDocument AddDocumentFromXMLTemplate(HttpServletRequest request, String processId, String activityId,
			String docClassId, String templateId, String description, Map<String, Map<String, Object>> customMap)
			throws IOException {
		DocumentTemplateTable template = new DBManagement().getDocumentTemplate(templateId);
		if (template == null) {
			throw new IllegalArgumentException("No document template " + templateId);
		}
		Map<String, Object> values = new HashMap<String, Object>(ServiceFactory.getProcessService().getProcessContext(processId));
		if (customMap != null) {
			for (Map.Entry<String, Map<String, Object>> map : customMap.entrySet()) {
				for (Map.Entry<String, Object> value : map.getValue().entrySet()) {
					values.put(map.getKey() + "." + value.getKey(), value.getValue());
				}
			}
		}
		Matcher placeholder = Pattern.compile("\\$\\{([^}]+)\\}").matcher(readTemplate(template.getTemplatePath()));
		StringBuffer filled = new StringBuffer();
		while (placeholder.find()) {
			Object value = values.get(placeholder.group(1));
			placeholder.appendReplacement(filled,
					Matcher.quoteReplacement(value == null ? "" : StringEscapeUtils.escapeXml(value.toString())));
		}
		placeholder.appendTail(filled);
		HttpSession session = request == null ? null : request.getSession(false);
		String userName = session == null ? null : (String) session.getAttribute("username");
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(Long.valueOf(docClassId));
		definition.setFileName(new File(template.getTemplatePath()).getName());
		definition.setDescription(description);
		definition.setUserName(userName);
		definition.setInputStream(new ByteArrayInputStream(filled.toString().getBytes(StandardCharsets.UTF_8)));
		WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);
		ServiceFactory.getDocumentService().attachDocumentToProcess(document, userName, processId, activityId);
		return document;
	}

	/** A template path names a file or, failing that, a resource on the class path. */
	private static String readTemplate(String path) throws IOException {
		File file = new File(path);
		if (file.isFile()) {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		InputStream in = Tools.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		try (Scanner text = new Scanner(in, "UTF-8")) {
			return text.useDelimiter("\\A").hasNext() ? text.next() : "";
		}
	}

	// -- mail --

	/**
	 * Mails the users about an event of the activity ("create": the activity is new in their task
	 * lists) through the SMTP server of DefaultMailMessageHandler.* in Shark.conf. Users without an
	 * e-mail address are skipped.
	 */
	public static void SendEmailNotification(SharkTransaction t, String processId, String activityId, String type,
			List<String> userNames) throws MessagingException {
		if (!"create".equals(type)) {
			throw new IllegalArgumentException("Unknown notification: " + type);
		}
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		String name = activity == null ? activityId : activity.getName();
		Properties conf = Shark.getInstance().getProperties();
		String key = "DefaultMailMessageHandler.";
		MailClient client = new MailClient(conf.getProperty(key + "User"), conf.getProperty(key + "SMTPUser"),
				conf.getProperty(key + "UserPassword"), conf.getProperty(key + "MailServer"),
				conf.getProperty(key + "SMTPMailServer"), conf.getProperty(key + "SMTPPortNo"),
				conf.getProperty(key + "SMTPAuth"), false, null, "false", "false");
		for (String userName : userNames) {
			User user = ServiceFactory.getUserService().getUser(userName);
			if (user == null || isNullOrEmpty(user.getEmail())) {
				Logger.getLogger(Tools.class).warn("No e-mail address of user " + userName + ": not notified");
				continue;
			}
			client.sendMessage(user.getEmail(), "Nowe zadanie: " + name, "Masz nowe zadanie \"" + name
					+ "\" (proces " + processId + ").\r\n" + conf.getProperty("HTTPLink", ""), false);
		}
	}

}
