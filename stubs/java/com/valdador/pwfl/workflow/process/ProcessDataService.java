/*
 * Stand-in for the PlusWorkflow server's process configuration data: values kept per package,
 * process and key in pm_process_data.
 */
package com.valdador.pwfl.workflow.process;

import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;

public class ProcessDataService {

	/** The configured value, or null when there is none. */
	public String getProcessData(String packageId, String processId, String key) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT data_value FROM pm_process_data WHERE package_id = ?"
				+ " AND process_id = ? AND data_key = ?", packageId, processId, key);
		return row == null ? null : (String) row.get("DATA_VALUE");
	}
}
