/*
 * Stand-in for Shark's execution administration: handles on processes and activities by id.
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

import com.valdador.pwfl.util.ServiceFactory;

public class ExecutionAdministration {

	private String userId;

	public void connect(SharkTransaction t, String userId, String password, String engineName, String scope) {
		this.userId = userId;
	}

	/** The process, or null when there is none with the id. */
	public WfProcess getProcess(SharkTransaction t, String processId) {
		connected();
		return ServiceFactory.getProcessService().getProcess(processId, null) == null ? null : new WfProcess(processId);
	}

	/** The activity, or null when the process has none with the id. */
	public WfActivity getActivity(SharkTransaction t, String processId, String activityId) {
		connected();
		return ServiceFactory.getActivityService().getActivity(processId, activityId) == null ? null
				: new WfActivity(processId, activityId);
	}

	private void connected() {
		if (userId == null) {
			throw new IllegalStateException("Not connected");
		}
	}
}
