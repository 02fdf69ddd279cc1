/*
 * Stand-in for the PlusWorkflow server's interface of the class named by Shark.conf's
 * AfterAddDelegation: called after a substitution has been added.
 */
package com.valdador.pwfl.workflow.support;

import com.talrarex.database.UserDelegationsTable;

public interface AfterAddDelegation {

	void execute(UserDelegationsTable delegation);
}
