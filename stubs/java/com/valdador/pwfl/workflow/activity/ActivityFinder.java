/*
 * Stand-in for the PlusWorkflow server's activity finder: reads Activities.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;

public class ActivityFinder {

	private static final String SELECT = "SELECT Id, ProcessId, ActivityDefinitionId, Name, State,"
			+ " LastStateTime FROM Activities WHERE ProcessId = ?";

	public List<Activity> findByProcessId(String processId) {
		return list(EngineDatabase.query(SELECT + " ORDER BY Activated, Id", processId));
	}

	/** The paths to fetch with the activities do not matter here: everything is read at once. */
	public List<Activity> findByProcessId(String processId, String[] fetch) {
		return findByProcessId(processId);
	}

	/** The activities of the process not yet closed: not started or running. */
	public List<Activity> findOpenedActivities(String processId) {
		return list(EngineDatabase.query(SELECT + " AND State IN (?, ?) ORDER BY Activated, Id", processId,
				ActivityState.RUNNING.getCode(), ActivityState.NOT_STARTED.getCode()));
	}

	static List<Activity> list(List<Map<String, Object>> rows) {
		List<Activity> activities = new ArrayList<Activity>();
		for (Map<String, Object> row : rows) {
			activities.add(new Activity(row));
		}
		return activities;
	}
}
