/*
 * Stand-in for the PlusWorkflow server's older rights check: rights kept in pm_rights, held by a
 * user or by every member of a group.
 */
package com.talrarex.util;

import org.springframework.jdbc.core.JdbcTemplate;

import com.valdador.pwfl.database.PwflDataSource;

public class Authorization {

	/**
	 * 0 when the user holds the right, 1 when not. The two flags of the server's call (the callers
	 * pass false, false) change nothing here.
	 */
	public static int checkRight(String right, String userName, boolean flag1, boolean flag2) {
		Integer held = new JdbcTemplate(PwflDataSource.getInstance()).queryForObject(
				"SELECT COUNT(*) FROM pm_rights r WHERE r.rightname = ? AND (r.userid = ?"
						+ " OR r.groupid IN (SELECT groupid FROM UserGroupTable WHERE userid = ?))",
				Integer.class, right, userName, userName);
		return held > 0 ? 0 : 1;
	}
}
