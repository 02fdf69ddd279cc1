package com.talrarex.enhydra.assignment.resolver;

import java.util.List;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;

/**
 * Finds the users that get an activity.
 */
public interface AssignmentResolver {

	/**
	 * @return the users of the activity (an empty list: nobody), or null when this resolver cannot
	 *         resolve the assignment and the next one should try
	 */
	List<User> resolveAssignments(AssignmentContext context);
}
