/*
 * Stand-in for the PlusWorkflow server's process: one row of Processes.
 */
package com.valdador.pwfl.workflow.process;

import java.util.Date;
import java.util.Map;

public class Process {

	private final String processId;
	private final String packageId;
	private final String processDefinitionId;
	private final String name;
	private final String state;
	private final Date created;

	Process(Map<String, Object> row) {
		processId = (String) row.get("ID");
		packageId = (String) row.get("PACKAGEID");
		processDefinitionId = (String) row.get("PROCESSDEFINITIONID");
		name = (String) row.get("NAME");
		state = ProcessService.stateName((String) row.get("STATE"));
		created = row.get("CREATED") == null ? null : new Date(((Number) row.get("CREATED")).longValue());
	}

	public String getProcessId() {
		return processId;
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

	/** Shark's name of the state, e.g. open.running. */
	public String getState() {
		return state;
	}

	public Date getCreated() {
		return created;
	}

	@Override
	public String toString() {
		return processId + " (" + processDefinitionId + ", " + state + ")";
	}
}
