/*
 * Describes one activity being assigned: the process id, activity id and role come from the
 * caller, and the process and activity definition ids are looked up once in the constructor
 * through the process and activity services and kept. The getters only return the stored fields
 * and never query again.
 */
package com.talrarex.enhydra.assignment;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.Process;

/**
 * Activity being assigned: its process, its definitions and the role (participant) that performs it.
 * The definition ids are read from the process and the activity when the context is created.
 */
public class AssignmentContext {

	private final String processId;
	private final String activityId;
	/**
	 * The role is stored as given and may be null, so resolvers that read it check for null first.
	 */
	private final Role role;
	private final String processDefinitionId;
	private final String activityDefinitionId;

	public AssignmentContext(SharkTransaction transaction, String processId, String activityId, Role role) {
		this.processId = processId;
		this.activityId = activityId;
		this.role = role;
		// If the process or the activity is not found, the constructor throws
		// IllegalArgumentException, so every context that gets built carries both definition ids.
		Process process = ServiceFactory.getProcessService().getProcess(processId, new String[0]);
		if (process == null) {
			throw new IllegalArgumentException("No process " + processId);
		}
		Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId);
		if (activity == null) {
			throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
		}
		this.processDefinitionId = process.getProcessDefinitionId();
		this.activityDefinitionId = activity.getActivityDefinitionId();
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public Role getRole() {
		return role;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	@Override
	public String toString() {
		return "process " + processId + " (" + processDefinitionId + "), activity " + activityId + " ("
				+ activityDefinitionId + "), role " + role;
	}
}
