/*
 * Stand-in for the PlusWorkflow server's process service. Processes are rows of Processes, their
 * variables (the process context) rows of ProcessVariables; setting the context also fills the
 * process's row of the project's index table pm_idx_<processDefinitionId>. The stand-in does not run
 * process definitions: a created process has its variables and no activities.
 */
package com.valdador.pwfl.workflow.process;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

public class ProcessService {

	public static final String RUNNING = "1000000";
	public static final String NOT_STARTED = "1000002";
	public static final String ABORTED = "1000010";

	private static final Map<String, String> STATE_NAMES = new HashMap<String, String>();
	static {
		STATE_NAMES.put(RUNNING, "open.running");
		STATE_NAMES.put(NOT_STARTED, "open.not_running.not_started");
		STATE_NAMES.put("1000004", "open.not_running.suspended");
		STATE_NAMES.put("1000006", "closed.completed");
		STATE_NAMES.put("1000008", "closed.terminated");
		STATE_NAMES.put(ABORTED, "closed.aborted");
	}

	/** Shark's name of a process state code. */
	public static String stateName(String code) {
		String name = STATE_NAMES.get(code);
		if (name == null) {
			throw new IllegalArgumentException("Unknown process state " + code);
		}
		return name;
	}

	/** The paths to fetch with the process do not matter here: everything is read at once. */
	public Process getProcess(String processId, String[] fetch) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT Id, PackageId, ProcessDefinitionId, Name, State"
				+ " FROM Processes WHERE Id = ?", processId);
		return row == null ? null : new Process(row);
	}

	public ProcessDefinition getProcessDefinition(String processDefinitionId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT PackageId, ProcessDefinitionId, Name"
				+ " FROM ProcessDefinitions WHERE ProcessDefinitionId = ?", processDefinitionId);
		return row == null ? null : new ProcessDefinition((String) row.get("PACKAGEID"),
				(String) row.get("PROCESSDEFINITIONID"), (String) row.get("NAME"));
	}

	/** The process's variables, with the server's ProccessId naming the process. */
	public Map<String, Object> getProcessContext(String processId) {
		existing(processId);
		Map<String, Object> context = EngineDatabase.readVariables("ProcessVariables", "ProcessId", processId);
		context.put("ProccessId", processId);
		return context;
	}

	/** Sets the given variables; the process's other variables stay as they are. */
	public void setProcessContext(String processId, Map<String, Object> context) {
		existing(processId);
		EngineDatabase.writeVariables("ProcessVariables", "ProcessId", processId, context);
		EngineDatabase.refreshIndex(processId);
	}

	/** Creates and starts a process of the definition with the definition's variables; returns its id. */
	public String createProcess(ProcessBuilderDefinition definition) {
		String processId = createProcess(definition.getPackageId(), definition.getProcessDefId(), RUNNING);
		setProcessContext(processId, definition.getVariables());
		return processId;
	}

	/** Creates a process of a known definition in the given state; returns its id. */
	public String createProcess(String packageId, String processDefinitionId, String state) {
		ProcessDefinition pd = getProcessDefinition(processDefinitionId);
		if (pd == null || (packageId != null && !packageId.equals(pd.getPackageId()))) {
			throw new IllegalArgumentException("No process definition " + processDefinitionId + " in package "
					+ packageId);
		}
		String processId = EngineDatabase.newId(pd.getPackageId(), processDefinitionId);
		Date now = new Date();
		EngineDatabase.update("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State, Created,"
				+ " LastStateTime) VALUES (?, ?, ?, ?, ?, ?, ?)", processId, pd.getPackageId(), processDefinitionId,
				pd.getName() != null ? pd.getName() : processDefinitionId, state, now.getTime(), now);
		EngineDatabase.refreshIndex(processId);
		return processId;
	}

	/** Moves a process to another state. */
	public void changeState(String processId, String state) {
		existing(processId);
		EngineDatabase.update("UPDATE Processes SET State = ?, LastStateTime = ? WHERE Id = ?", state, new Date(),
				processId);
	}

	private Process existing(String processId) {
		Process process = getProcess(processId, null);
		if (process == null) {
			throw new IllegalArgumentException("No process " + processId);
		}
		return process;
	}
}
