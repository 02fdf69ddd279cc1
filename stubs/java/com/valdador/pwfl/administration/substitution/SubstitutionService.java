/*
 * Stand-in for the PlusWorkflow server's substitution service: substitutions kept in
 * pm_userDelegations (sUser is substituted by sDelegatedUser).
 */
package com.valdador.pwfl.administration.substitution;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.LocalDateTime;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionOverlappingException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.database.PwflDataSource;
import com.valdador.pwfl.util.ServiceFactory;

public class SubstitutionService {

	private static Logger log = Logger.getLogger(SubstitutionService.class);

	/** Substitutions in force now (the time is the last parameter, given twice). */
	private static final String IN_FORCE = " AND (startdate IS NULL OR startdate <= ?) AND (finishdate IS NULL OR finishdate >= ?)";

	private final JdbcTemplate jdbc = new JdbcTemplate(PwflDataSource.getInstance());

	/**
	 * Saves the substitution and sets its id.
	 * @throws SubstitutionOverlappingException when a substitution between the same users overlaps it in time
	 */
	public void createSubstitution(Substitution s) {
		String substituted = s.getSubstituted().getUserName();
		String substitute = s.getSubstitute().getUserName();
		Timestamp start = toTimestamp(s.getStartDate());
		Timestamp finish = toTimestamp(s.getFinishDate());
		Integer overlapping = jdbc.queryForObject("SELECT COUNT(*) FROM pm_userDelegations WHERE sUser = ? AND sDelegatedUser = ?"
				+ " AND (finishdate IS NULL OR CAST(? AS TIMESTAMP) IS NULL OR finishdate > ?)"
				+ " AND (startdate IS NULL OR CAST(? AS TIMESTAMP) IS NULL OR startdate < ?)",
				Integer.class, substituted, substitute, start, start, finish, finish);
		if (overlapping > 0) {
			throw new SubstitutionOverlappingException("Substitution of " + substituted + " by " + substitute
					+ " overlaps one that exists");
		}
		KeyHolder key = new GeneratedKeyHolder();
		jdbc.update(con -> {
			PreparedStatement st = con.prepareStatement("INSERT INTO pm_userDelegations"
					+ " (sUser, sDelegatedUser, processdefid, roleid, startdate, finishdate) VALUES (?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			st.setString(1, substituted);
			st.setString(2, substitute);
			st.setString(3, s.getProcessDefId());
			st.setObject(4, s.getRole() == null ? null : s.getRole().getId());
			st.setTimestamp(5, start);
			st.setTimestamp(6, finish);
			return st;
		}, key);
		s.setId(key.getKey().longValue());
		log.debug("Substitution " + s.getId() + ": " + substitute + " for " + substituted);
	}

	public void deleteSubstitution(Long id) {
		jdbc.update("DELETE FROM pm_userDelegations WHERE id = ?", id);
	}

	/** The substitutions in which the user substitutes or is substituted; all of them when userName is null. */
	public List<Substitution> getSubstitutions(String userName) {
		if (userName == null) {
			return query("SELECT * FROM pm_userDelegations ORDER BY id");
		}
		return query("SELECT * FROM pm_userDelegations WHERE sUser = ? OR sDelegatedUser = ? ORDER BY id", userName, userName);
	}

	/** The users substituting userName now in processes of processDefId (substitutions of any role). */
	public List<User> getSubstituteUsersForProcessType(String userName, String processDefId) {
		Timestamp now = toTimestamp(new LocalDateTime());
		return substitutes(query("SELECT * FROM pm_userDelegations WHERE sUser = ?"
				+ " AND (processdefid IS NULL OR processdefid = ?)" + IN_FORCE + " ORDER BY id",
				userName, processDefId, now, now));
	}

	/** The users substituting userName now in the process, for the role (null: substitutions of no particular role). */
	public List<User> getSubstituteUsersForProcess(String userName, String processId, Role role) {
		List<String> definitions = jdbc.queryForList("SELECT ProcessDefinitionId FROM Processes WHERE Id = ?",
				String.class, processId);
		String processDefId = definitions.isEmpty() ? null : definitions.get(0);
		Timestamp now = toTimestamp(new LocalDateTime());
		return substitutes(query("SELECT * FROM pm_userDelegations WHERE sUser = ?"
				+ " AND (processdefid IS NULL OR processdefid = ?) AND (roleid IS NULL OR roleid = ?)" + IN_FORCE
				+ " ORDER BY id", userName, processDefId, role == null ? null : role.getId(), now, now));
	}

	private List<User> substitutes(List<Substitution> substitutions) {
		List<User> users = new ArrayList<User>();
		for (Substitution s : substitutions) {
			if (s.getSubstitute() != null && !users.contains(s.getSubstitute())) {
				users.add(s.getSubstitute());
			}
		}
		return users;
	}

	private List<Substitution> query(String sql, Object... args) {
		return jdbc.query(sql, (rs, i) -> {
			Substitution s = new Substitution();
			s.setId(rs.getLong("id"));
			s.setSubstituted(ServiceFactory.getUserService().getUser(rs.getString("sUser")));
			s.setSubstitute(ServiceFactory.getUserService().getUser(rs.getString("sDelegatedUser")));
			s.setProcessDefId(rs.getString("processdefid"));
			Long roleId = rs.getObject("roleid", Long.class);
			s.setRole(roleId == null ? null : ServiceFactory.getRoleService().getRole(roleId));
			s.setStartDate(toLocal(rs.getTimestamp("startdate")));
			s.setFinishDate(toLocal(rs.getTimestamp("finishdate")));
			return s;
		}, args);
	}

	static Timestamp toTimestamp(LocalDateTime date) {
		return date == null ? null : new Timestamp(date.toDate().getTime());
	}

	private static LocalDateTime toLocal(Timestamp date) {
		return date == null ? null : new LocalDateTime(date.getTime());
	}
}
