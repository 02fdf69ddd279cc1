/*
 * Stand-in for the PlusWorkflow server's role service (pm_roles). The users of a role are found
 * by UserFinder.findByRoleId.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.valdador.pwfl.database.PwflDataSource;

public class RoleService {

	static final RowMapper<Role> ROLE = (rs, i) -> new Role(rs.getLong("id"), rs.getString("roleid"),
			rs.getString("packageid"), rs.getString("processdefid"));

	private final JdbcTemplate jdbc = new JdbcTemplate(PwflDataSource.getInstance());

	/**
	 * The role of the process definition, or else the role of that id defined for the whole
	 * package; null when there is neither.
	 */
	public Role getRole(String packageId, String processDefId, String roleId) {
		List<Role> roles = jdbc.query("SELECT * FROM pm_roles WHERE roleid = ? AND packageid = ?"
				+ " AND (processdefid = ? OR processdefid IS NULL)"
				+ " ORDER BY CASE WHEN processdefid IS NULL THEN 1 ELSE 0 END", ROLE, roleId, packageId, processDefId);
		return roles.isEmpty() ? null : roles.get(0);
	}

	public Role getRole(Long id) {
		List<Role> roles = jdbc.query("SELECT * FROM pm_roles WHERE id = ?", ROLE, id);
		return roles.isEmpty() ? null : roles.get(0);
	}

	List<Role> getRolesOfPosition(Long positionId) {
		return jdbc.query("SELECT r.* FROM pm_roles r JOIN pm_position_roles pr ON pr.roleid = r.id"
				+ " WHERE pr.positionid = ? ORDER BY r.id", ROLE, positionId);
	}
}
