/*
 * Stand-in for the engine's part in assigning a new activity, for the host command
 *   assign PROCESS_ID ACTIVITY_ID PARTICIPANT_ID
 * Like Shark, it configures the assignment manager plug-in (the project's PlusWorkflowAssignmentManager)
 * with the server's settings, asks it for the users of the activity performed by the participant of
 * the activity's process definition, assigns the activity to them (AssignmentsTable) and prints them.
 */
package com.valdador.pwfl.host;

import java.io.PrintStream;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

import com.talrarex.enhydra.assignment.PlusWorkflowAssignmentManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;
import com.valdador.pwfl.workflow.process.Process;

public class AssignCommand {

	public static void assign(PrintStream out, String processId, String activityId, String participantId)
			throws Exception {
		Process process = ServiceFactory.getProcessService().getProcess(processId, new String[0]);
		if (process == null) {
			throw new IllegalArgumentException("No process " + processId);
		}
		AssignmentManager manager = new PlusWorkflowAssignmentManager();
		manager.configure(new CallbackUtilities());
		PerformerData performer = new PerformerData(process.getPackageId(), process.getProcessDefinitionId(),
				participantId);
		SharkTransaction trans = Shark.getInstance().createTransaction();
		List<?> users = manager.getAssignments(trans, "Shark", processId, activityId, null, null, null, performer,
				null);
		trans.commit();
		for (Object user : users) {
			if (EngineDatabase.queryOne("SELECT 1 FROM AssignmentsTable WHERE activityid = ? AND resourceid = ?",
					activityId, user) == null) {
				EngineDatabase.update("INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid)"
						+ " VALUES (?, ?, ?)", activityId, processId, user);
			}
			out.println(user);
		}
	}
}
