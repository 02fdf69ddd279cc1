/*
 * Stand-in for the PlusWorkflow CUF template mail (com.valdador.cuf.mail.TemplateMailContent):
 * a subject, the path of a template file, and the values of its variables (${name} in the template).
 */
package com.valdador.cuf.mail;

import java.util.HashMap;
import java.util.Map;

public class TemplateMailContent {

	private String subject;
	private String templatePath;
	private Map<String, String> variables = new HashMap<String, String>();

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}
}
