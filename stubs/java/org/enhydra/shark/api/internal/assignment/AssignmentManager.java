/*
 * Stand-in for Shark's assignment manager plug-in interface: the engine asks it for the users of a
 * new activity.
 */
package org.enhydra.shark.api.internal.assignment;

import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public interface AssignmentManager {

	void configure(CallbackUtilities cus) throws RootException;

	@SuppressWarnings("rawtypes")
	List getAssignments(SharkTransaction t, String engineName, String procId, String actId, List userIds,
			List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
			List xpdlResponsibleParticipants) throws RootException;
}
