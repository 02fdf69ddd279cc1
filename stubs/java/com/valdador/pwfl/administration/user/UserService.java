/*
 * Stand-in for the PlusWorkflow server's user service: users (UserTable) and groups (GroupTable).
 * The names of associations to fetch eagerly are accepted and change nothing: associations are
 * read when first asked for.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.valdador.pwfl.database.PwflDataSource;

public class UserService {

	static final String COLUMNS = "u.userid, u.firstname, u.lastname, u.email, u.number, u.active";

	static final RowMapper<User> USER = (rs, i) -> new User(rs.getString("userid"), rs.getString("firstname"),
			rs.getString("lastname"), rs.getString("email"), rs.getString("number"), rs.getBoolean("active"));

	private final JdbcTemplate jdbc = new JdbcTemplate(PwflDataSource.getInstance());

	/** The user, or null when there is none of that name. */
	public User getUser(String userName, String... fetch) {
		List<User> users = jdbc.query("SELECT " + COLUMNS + " FROM UserTable u WHERE u.userid = ?", USER, userName);
		return users.isEmpty() ? null : users.get(0);
	}

	/** The group, or null when there is none of that name. */
	public UserGroup getGroup(String name, String... fetch) {
		List<String> names = jdbc.queryForList("SELECT groupid FROM GroupTable WHERE groupid = ?", String.class, name);
		return names.isEmpty() ? null : new UserGroup(names.get(0));
	}
}
