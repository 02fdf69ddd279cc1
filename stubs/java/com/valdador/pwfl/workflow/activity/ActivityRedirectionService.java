/*
 * Stand-in for the PlusWorkflow server's activity redirection service: where the activities of an
 * inactive user go (pm_activity_redirections).
 */
package com.valdador.pwfl.workflow.activity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;

public class ActivityRedirectionService {

	/**
	 * The users the activities of userName go to, for the process definition and activity definition:
	 * the redirections of that definition and those without one (NULL); redirected users that do not
	 * exist are left out.
	 */
	public Set<User> getRedirections(String userName, String processDefId, String activityDefId) {
		Set<User> users = new LinkedHashSet<User>();
		for (Map<String, Object> row : EngineDatabase.query("SELECT redirecteduser FROM pm_activity_redirections"
				+ " WHERE userid = ? AND (processdefid IS NULL OR processdefid = ?)"
				+ " AND (activitydefid IS NULL OR activitydefid = ?) ORDER BY redirecteduser", userName, processDefId,
				activityDefId)) {
			User user = ServiceFactory.getUserService().getUser((String) row.get("REDIRECTEDUSER"));
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}
}
