/*
 * Stand-in for Shark's client connection: a user connects and creates processes (rows of Processes,
 * not started until WfProcess.start).
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

public class SharkConnection {

	private String userId;

	public void connect(SharkTransaction t, String userId, String password, String engineName, String scope) {
		this.userId = userId;
	}

	public void disconnect(SharkTransaction t) {
		userId = null;
	}

	public WfProcess createProcess(SharkTransaction t, String packageId, String processDefinitionId) {
		if (userId == null) {
			throw new IllegalStateException("Not connected");
		}
		return new WfProcess(ServiceFactory.getProcessService().createProcess(packageId, processDefinitionId,
				ProcessService.NOT_STARTED));
	}
}
