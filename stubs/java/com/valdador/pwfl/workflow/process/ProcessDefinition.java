/*
 * Stand-in for the PlusWorkflow server's process definition: one row of ProcessDefinitions.
 */
package com.valdador.pwfl.workflow.process;

public class ProcessDefinition {

	private final String packageId;
	private final String processDefinitionId;
	private final String name;

	public ProcessDefinition(String packageId, String processDefinitionId, String name) {
		this.packageId = packageId;
		this.processDefinitionId = processDefinitionId;
		this.name = name;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public String getName() {
		return name;
	}
}
