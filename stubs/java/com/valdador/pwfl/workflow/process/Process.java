/*
 * Stand-in for the PlusWorkflow server's process: one row of Processes.
 */
package com.valdador.pwfl.workflow.process;

import java.util.Map;

public class Process {

	private final String processId;
	private final String packageId;
	private final String processDefinitionId;
	private final String name;
	private final String state;

	Process(Map<String, Object> row) {
		processId = (String) row.get("ID");
		packageId = (String) row.get("PACKAGEID");
		processDefinitionId = (String) row.get("PROCESSDEFINITIONID");
		name = (String) row.get("NAME");
		state = ProcessService.stateName((String) row.get("STATE"));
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

	@Override
	public String toString() {
		return processId + " (" + processDefinitionId + ", " + state + ")";
	}
}
