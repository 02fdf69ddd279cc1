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

	// -- archive --

	// -- mail --

}
