/*
 * Stand-in for the PlusWorkflow server's older XPDL package manager: finds the package of a process
 * definition (ProcessDefinitions) or of a process (Processes).
 */
package com.talrarex.util;

import java.util.Map;

import org.enhydra.shark.xpdl.elements.Package;

import com.valdador.pwfl.workflow.EngineDatabase;

public class XpdlPackageManager {

	private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

	public static XpdlPackageManager getInstance() {
		return INSTANCE;
	}

	/** The package defining the process definition, or null. */
	public Package getPackageByProcessDefinitionId(String processDefinitionId) {
		return pkg(EngineDatabase.queryOne("SELECT PackageId FROM ProcessDefinitions WHERE ProcessDefinitionId = ?",
				processDefinitionId));
	}

	/** The package of the process's definition, or null. */
	public Package getPackageByProcessId(String processId) {
		return pkg(EngineDatabase.queryOne("SELECT PackageId FROM Processes WHERE Id = ?", processId));
	}

	private static Package pkg(Map<String, Object> row) {
		return row == null || row.get("PACKAGEID") == null ? null : new Package((String) row.get("PACKAGEID"));
	}
}
