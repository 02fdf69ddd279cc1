/*
 * Stand-in for Shark's user and group administration: users are the rows of UserTable.
 */
package org.enhydra.shark.api.client.wfservice;

import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;

public class UserGroupAdministration {

	/** First and last name of the user; an exception when there is no such user. */
	public String getUserRealName(String userId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT firstname, lastname FROM UserTable WHERE userid = ?",
				userId);
		if (row == null) {
			throw new IllegalArgumentException("No user " + userId);
		}
		return (row.get("FIRSTNAME") + " " + row.get("LASTNAME")).trim();
	}
}
