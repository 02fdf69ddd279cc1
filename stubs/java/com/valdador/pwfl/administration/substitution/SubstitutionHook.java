/*
 * Stand-in for the PlusWorkflow server's substitution hook: a deployment may register one in the
 * HookRegistry. The default methods are what the server does when none is registered: confirm,
 * do nothing more, leave the choice of substitutes open (null) and assign substitutes.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.List;

import com.valdador.pwfl.administration.user.User;

public interface SubstitutionHook {

	/** Whether the substitution that userName is adding may be created. */
	default boolean confirmCreateSubstitution(String userName, Substitution substitution) {
		return true;
	}

	default void substitutionAdded(String userName, Substitution substitution) {
	}

	/** The users that may substitute substitutedUserName, or null when any user may. */
	default List<User> getSubstitutes(String userName, String substitutedUserName) {
		return null;
	}

	/** Whether the substitutes of userName get the activities of processDefId. */
	default boolean shouldAssign(String userName, String processDefId) {
		return true;
	}
}
