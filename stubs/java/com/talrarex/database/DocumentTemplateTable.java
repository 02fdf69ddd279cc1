/*
 * Stand-in for the PlusWorkflow server's older document template (a row of pm_documenttemplates).
 */
package com.talrarex.database;

public class DocumentTemplateTable {

	private final String templatePath;

	public DocumentTemplateTable(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getTemplatePath() {
		return templatePath;
	}
}
