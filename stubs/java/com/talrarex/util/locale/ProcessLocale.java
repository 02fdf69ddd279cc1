/*
 * Stand-in for the PlusWorkflow server's process names for display (com.talrarex.util.locale.ProcessLocale):
 * the name of a newly created process, kept in pm_process_locale.
 */
package com.talrarex.util.locale;

import java.sql.SQLException;

import com.valdador.pwfl.workflow.EngineDatabase;

public class ProcessLocale {

	public static void createProcessLocale(String processId, String processName, String processDefId)
			throws SQLException {
		EngineDatabase.update("MERGE INTO pm_process_locale (processId, processDefId, name) KEY (processId)"
				+ " VALUES (?, ?, ?)", processId, processDefId, processName);
	}
}
