/*
 * Stand-in for the PlusWorkflow server's structure service: the organizational units (pm_orgunits).
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.valdador.pwfl.database.PwflDataSource;

public class StructureService {

	private final JdbcTemplate jdbc = new JdbcTemplate(PwflDataSource.getInstance());

	/** The unit of that id, or null when there is none. */
	public OrganizationalUnit getOrganizationalUnit(String id, String... fetch) {
		List<OrganizationalUnit> units = jdbc.query("SELECT * FROM pm_orgunits WHERE id = ?",
				(rs, i) -> new OrganizationalUnit(rs.getString("name"), rs.getString("higherunitid")), id);
		return units.isEmpty() ? null : units.get(0);
	}
}
