/*
 * Stand-in for Shark's iterator over an activity's assignments: the rows of AssignmentsTable.
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.List;
import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;

public class WfAssignmentIterator {

	private final List<Map<String, Object>> rows;
	private final String processId;
	private final String activityId;
	private int next;

	WfAssignmentIterator(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
		this.rows = EngineDatabase.query("SELECT resourceid FROM AssignmentsTable WHERE activityid = ?"
				+ " AND activityprocessid = ? ORDER BY resourceid", activityId, processId);
	}

	/** The next assignment, or null after the last. */
	public WfAssignment get_next_object() {
		if (next >= rows.size()) {
			return null;
		}
		return new WfAssignment(processId, activityId, (String) rows.get(next++).get("RESOURCEID"));
	}
}
