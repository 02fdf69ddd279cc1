/*
 * Stand-in for the PlusWorkflow server's position finder (pm_positions). The names of associations
 * to fetch eagerly are accepted and change nothing.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.valdador.pwfl.database.PwflDataSource;

public class PositionFinder {

	private static final RowMapper<Position> POSITION = (rs, i) -> new Position(rs.getLong("id"),
			rs.getString("name"), rs.getString("userid"), (Long) rs.getObject("higherpositionid", Long.class));

	private final JdbcTemplate jdbc = new JdbcTemplate(PwflDataSource.getInstance());

	public List<Position> findByUserName(String userName, String... fetch) {
		return jdbc.query("SELECT * FROM pm_positions WHERE userid = ? ORDER BY id", POSITION, userName);
	}

	public Position findById(Long id) {
		List<Position> positions = jdbc.query("SELECT * FROM pm_positions WHERE id = ?", POSITION, id);
		return positions.isEmpty() ? null : positions.get(0);
	}
}
