/*
 * Stand-in for the PlusWorkflow server's older process search: the processes of a definition
 * (criterion procDefId, else the given WorkflowProcess) whose variables equal the other criteria.
 */
package com.talrarex.util.workflowData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.util.FinderFactory;

public class ProcessData {

	public ArrayList<AdvanceSearchResult> search(ArrayList<String> processVariables, ArrayList<String> definitionVariables,
			HashMap<String, String> criteria, WorkflowProcess workflowProcess) {
		Map<String, Object> indexes = new HashMap<String, Object>(criteria);
		Object processDefinitionId = indexes.remove("procDefId");
		if (processDefinitionId == null) {
			processDefinitionId = workflowProcess.getId();
		}
		ArrayList<AdvanceSearchResult> results = new ArrayList<AdvanceSearchResult>();
		for (String id : FinderFactory.getProcessFinder().findProcessIdsByIndexes((String) processDefinitionId,
				indexes)) {
			results.add(new AdvanceSearchResult(id));
		}
		return results;
	}
}
