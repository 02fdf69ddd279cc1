/*
 * Stand-in for Shark's process object: a handle on one row of Processes, working through the
 * PlusWorkflow process service stand-in (state in the database).
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;

/**
 * Every method ignores its transaction argument, which Shark uses to scope the work, and rereads
 * the process by its id on each call, so nothing is cached in the handle.
 */
public class WfProcess {

	private final String processId;

	public WfProcess(String processId) {
		this.processId = processId;
	}

	public String key(SharkTransaction t) {
		return processId;
	}

	public String name(SharkTransaction t) {
		return process().getName();
	}

	public Map<String, Object> process_context(SharkTransaction t) {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	public void set_process_context(SharkTransaction t, Map<String, Object> context) {
		ServiceFactory.getProcessService().setProcessContext(processId, context);
	}

	/** Starts a process that is not started yet. */
	public void start(SharkTransaction t) {
		if (!process().getState().equals("open.not_running.not_started")) {
			throw new IllegalStateException("Process " + processId + " cannot start: it is " + process().getState());
		}
		ServiceFactory.getProcessService().changeState(processId, ProcessService.RUNNING);
	}

	/** Aborts an open process and its open activities. */
	public void abort(SharkTransaction t) {
		if (!process().getState().startsWith("open.")) {
			throw new IllegalStateException("Process " + processId + " cannot abort: it is " + process().getState());
		}
		for (Activity activity : FinderFactory.getActivityFinder().findOpenedActivities(processId)) {
			ServiceFactory.getActivityService().changeState(activity, ActivityState.ABORTED);
		}
		ServiceFactory.getProcessService().changeState(processId, ProcessService.ABORTED);
	}

	private Process process() {
		Process process = ServiceFactory.getProcessService().getProcess(processId, null);
		if (process == null) {
			throw new IllegalStateException("No process " + processId);
		}
		return process;
	}
}
