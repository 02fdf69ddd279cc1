/*
 * Stand-in for the PlusWorkflow server's user finder: the members of groups, the users of a role
 * (the users holding a position that has the role), ordered by user name.
 */
package com.valdador.pwfl.administration.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.valdador.pwfl.database.PwflDataSource;

public class UserFinder {

	private final JdbcTemplate jdbc = new JdbcTemplate(PwflDataSource.getInstance());

	public List<User> findByGroup(String groupName) {
		return findByGroups(Collections.singletonList(groupName));
	}

	public List<User> findByGroups(List<String> groupNames) {
		if (groupNames.isEmpty()) {
			return new ArrayList<User>();
		}
		String marks = String.join(",", Collections.nCopies(groupNames.size(), "?"));
		return jdbc.query("SELECT DISTINCT " + UserService.COLUMNS + " FROM UserTable u"
				+ " JOIN UserGroupTable ug ON ug.userid = u.userid WHERE ug.groupid IN (" + marks + ") ORDER BY u.userid",
				UserService.USER, groupNames.toArray());
	}

	public List<User> findByRoleId(Long roleId) {
		return jdbc.query("SELECT DISTINCT " + UserService.COLUMNS + " FROM UserTable u"
				+ " JOIN pm_positions p ON p.userid = u.userid JOIN pm_position_roles pr ON pr.positionid = p.id"
				+ " WHERE pr.roleid = ? ORDER BY u.userid", UserService.USER, roleId);
	}
}
