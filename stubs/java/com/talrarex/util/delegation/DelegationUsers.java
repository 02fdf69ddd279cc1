/*
 * Stand-in for the PlusWorkflow server's interface of the class named by Shark.conf's
 * Delegation.CustomClass: the users that may substitute a user.
 */
package com.talrarex.util.delegation;

import java.util.ArrayList;

public interface DelegationUsers {

	/** The user names that may substitute userName, or null when any user may. */
	ArrayList<String> getUsersList(String userName);
}
