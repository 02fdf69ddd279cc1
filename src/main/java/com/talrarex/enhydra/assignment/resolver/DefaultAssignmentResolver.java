package com.talrarex.enhydra.assignment.resolver;

import java.util.List;

import org.apache.log4j.Logger;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

/**
 * Assigns the activity to the users of its role: the users holding a position that has the role in
 * the server's structure. Cannot resolve (null) when the activity's participant is no known role.
 */
public class DefaultAssignmentResolver implements AssignmentResolver {

	private static Logger log = Logger.getLogger(DefaultAssignmentResolver.class);

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		if (context.getRole() == null) {
			log.debug("No role for " + context);
			return null;
		}
		UserFinder userFinder = FinderFactory.getUserFinder();
		return userFinder.findByRoleId(context.getRole().getId());
	}

	@Override
	public String toString() {
		return "DefaultAssignmentResolver";
	}
}
