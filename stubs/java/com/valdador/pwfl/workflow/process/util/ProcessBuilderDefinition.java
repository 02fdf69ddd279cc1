/*
 * Stand-in for the PlusWorkflow server's description of a process to create: definition, package,
 * creator and the initial variables.
 */
package com.valdador.pwfl.workflow.process.util;

import java.util.HashMap;
import java.util.Map;

public class ProcessBuilderDefinition {

	private String processDefId;
	private String creator;
	private String creatorPassword;
	private String packageId;
	private Map<String, Object> variables = new HashMap<String, Object>();

	public ProcessBuilderDefinition() {
	}

	public ProcessBuilderDefinition(String processDefId, String creator, String creatorPassword, String packageId) {
		this.processDefId = processDefId;
		this.creator = creator;
		this.creatorPassword = creatorPassword;
		this.packageId = packageId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setCreatorPassword(String creatorPassword) {
		this.creatorPassword = creatorPassword;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
