/*
 * Stand-in for the PlusWorkflow server's process finder: processes of a definition whose variables
 * (ProcessVariables) equal the given values.
 */
package com.valdador.pwfl.workflow.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;

public class ProcessFinder {

	public List<String> findProcessIdsByIndexes(String processDefinitionId, Map<String, Object> indexes) {
		StringBuilder sql = new StringBuilder("SELECT p.Id FROM Processes p WHERE p.ProcessDefinitionId = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(processDefinitionId);
		for (Map.Entry<String, Object> index : indexes.entrySet()) {
			String[] encoded = EngineDatabase.encode(index.getValue());
			if (encoded[1] == null) {
				sql.append(" AND NOT EXISTS (SELECT 1 FROM ProcessVariables v WHERE v.ProcessId = p.Id AND v.Name = ?"
						+ " AND v.VarValue IS NOT NULL)");
				params.add(index.getKey());
			} else {
				sql.append(" AND EXISTS (SELECT 1 FROM ProcessVariables v WHERE v.ProcessId = p.Id AND v.Name = ?"
						+ " AND v.VarValue = ?)");
				params.add(index.getKey());
				params.add(encoded[1]);
			}
		}
		sql.append(" ORDER BY p.Created, p.Id");
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> row : EngineDatabase.query(sql.toString(), params.toArray())) {
			ids.add((String) row.get("ID"));
		}
		return ids;
	}

	public List<Process> findByIndexes(String processDefinitionId, Map<String, Object> indexes) {
		List<Process> processes = new ArrayList<Process>();
		for (String id : findProcessIdsByIndexes(processDefinitionId, indexes)) {
			processes.add(ServiceFactory.getProcessService().getProcess(id, null));
		}
		return processes;
	}
}
