/*
 * Stand-in for Shark's XPDL package: a package id and its process definitions (ProcessDefinitions).
 */
package org.enhydra.shark.xpdl.elements;

import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;

public class Package {

	private final String id;

	public Package(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** The package's process definition with the id, or null. */
	public WorkflowProcess getWorkflowProcess(String processDefinitionId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT ProcessDefinitionId FROM ProcessDefinitions WHERE PackageId = ?"
				+ " AND ProcessDefinitionId = ?", id, processDefinitionId);
		return row == null ? null : new WorkflowProcess(processDefinitionId);
	}
}
