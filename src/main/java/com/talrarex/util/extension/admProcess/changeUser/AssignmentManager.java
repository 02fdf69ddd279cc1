/*
 * Finds open activities and the users they are assigned to, and moves one activity from one user
 * to another. Callers name columns and criteria by keys: addColumn maps each key through COLUMNS
 * to a SQL expression and a result label, and find builds a SELECT DISTINCT over AssignmentsTable
 * joined to Activities and Processes. It adds a bound parameter for each known, non-empty
 * criterion and an optional ORDER BY on a selected label, then runs the query through the SQL
 * finder. Only expressions from COLUMNS and labels that pass the identifier check reach the SQL
 * text. updateAssignmentsByCriteria works on its own JDBC connection in one transaction, checking
 * before changing.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Wyszukiwanie otwartych zadan i uzytkownikow, do ktorych sa przypisane, oraz przepisywanie zadan
 * z jednego uzytkownika na innego.
 *
 * Kryteria i kolumny (customKeys) podaje sie nazwami kolumn: activityid, activityprocessid,
 * activitydefinitionid, assignmentstable.resourceid (resourceid), pm_process_translation.name
 * (nazwa procesu), activities.name (nazwa zadania), ewentualnie z aliasem ("activities.name as actname").
 * Wiersze wyniku sa kluczowane aliasem albo nazwa kolumny bez tabeli. Inne klucze sa pomijane,
 * puste kryteria tez.
 */
public class AssignmentManager {

	public static Logger log = Logger.getLogger(AssignmentManager.class);

	/**
	 * Only activities in the two listed states count as open. Every later condition is appended
	 * with AND, so this text must keep ending inside a WHERE clause.
	 */
	private static final String FROM = " FROM AssignmentsTable assignmentstable"
			+ " INNER JOIN Activities activities ON activities.Id = assignmentstable.activityid"
			+ " INNER JOIN Processes processes ON processes.Id = assignmentstable.activityprocessid"
			+ " WHERE activities.State IN ('1000001','1000003')";

	// kolumna -> wyrazenie SQL
	private static final Map<String, String> COLUMNS = new HashMap<String, String>();
	static {
		// Keys must be lower case, because every lookup lowercases first. resourceid and
		// assignmentstable.resourceid share one expression, so both spellings work as a criterion,
		// a column or a sort key.
		COLUMNS.put("activityid", "assignmentstable.activityid");
		COLUMNS.put("activityprocessid", "assignmentstable.activityprocessid");
		COLUMNS.put("activitydefinitionid", "activities.ActivityDefinitionId");
		COLUMNS.put("resourceid", "assignmentstable.resourceid");
		COLUMNS.put("assignmentstable.resourceid", "assignmentstable.resourceid");
		COLUMNS.put("pm_process_translation.name", "processes.Name");
		COLUMNS.put("activities.name", "activities.Name");
	}

	/**
	 * Only the keys of customKeys are used; its values are ignored.
	 */
	public static List<Map<String, String>> getAllActivitiesByCriteria(Map<String, String> criteria,
			Map<String, String> customKeys, String orderProperty, String order) {
		Map<String, String> select = new LinkedHashMap<String, String>();
		for (String key : customKeys.keySet()) {
			addColumn(select, key);
		}
		// When no given key is known, the six defaults are used. For example, customKeys {"foo"}
		// leaves select empty, so the defaults apply, with activities.name labelled actname.
		if (select.isEmpty()) {
			for (String key : new String[] { "activityprocessid", "activityid", "activitydefinitionid",
					"assignmentstable.resourceid", "pm_process_translation.name", "activities.name as actname" }) {
				addColumn(select, key);
			}
		}
		return find(select, criteria, orderProperty, order);
	}

	/** Otwarte zadania uzytkownika podanego w kryterium resourceid; bez uzytkownika nic. */
	public static List<Map<String, String>> getAllActivitiesByUser(Map<String, String> criteria,
			Map<String, String> customKeys, String orderProperty, String order) {
		// Either spelling of the user criterion counts. With both empty, an empty list is returned
		// without querying, instead of the open activities of every user.
		if (isEmpty(criteria.get("resourceid")) && isEmpty(criteria.get("assignmentstable.resourceid"))) {
			return new ArrayList<Map<String, String>>();
		}
		return getAllActivitiesByCriteria(criteria, customKeys, orderProperty, order);
	}

	/** Rozne definicje zadan (activitydefinitionid, activityname) wsrod otwartych zadan pasujacych do kryteriow. */
	public static List<Map<String, String>> getAllActivityNameByCriteria(Map<String, String> criteria,
			String orderProperty, String order) {
		Map<String, String> select = new LinkedHashMap<String, String>();
		addColumn(select, "activitydefinitionid");
		addColumn(select, "activities.name as activityname");
		return find(select, criteria, orderProperty, order);
	}

	/**
	 * Przepisuje otwarte zadanie activityId procesu processId z uzytkownika oldUser na newUser
	 * (aktywnego). Zwraca id zadania, ktore ma teraz newUser.
	 */
	public static String updateAssignmentsByCriteria(String processId, String activityId, String oldUser,
			String newUser) throws Exception {
		log.debug("Zmiana uzytkownika zadania " + activityId + " procesu " + processId + ": " + oldUser + " -> " + newUser);
		Connection con = DBUtils.connectToDB();
		try {
			con.setAutoCommit(false);
			// Checks run before any change, and each failure throws, so the catch rolls back and
			// nothing is written.
			if (count(con, "SELECT COUNT(*) FROM UserTable WHERE userid = ? AND active = 1", newUser) == 0) {
				throw new Exception("Nie istnieje aktywny użytkownik " + newUser + ".");
			}
			// Reuses FROM, so the old user's assignment must be on an activity that is still open;
			// a closed activity or a wrong process id fails here.
			if (count(con, "SELECT COUNT(*)" + FROM + " AND assignmentstable.activityprocessid = ?"
					+ " AND assignmentstable.activityid = ? AND assignmentstable.resourceid = ?",
					processId, activityId, oldUser) == 0) {
				throw new Exception("Otwarte zadanie " + activityId + " procesu " + processId
						+ " nie jest przypisane do użytkownika " + oldUser + ".");
			}
			// Moving to the same user changes nothing, yet still commits and returns the id.
			if (!oldUser.equals(newUser)) {
				// If newUser already holds the activity, only the old row is deleted, so no second
				// row for the same user is made. Otherwise the old row is given to newUser and
				// marked not accepted.
				if (count(con, "SELECT COUNT(*) FROM AssignmentsTable WHERE activityid = ? AND resourceid = ?",
						activityId, newUser) > 0) {
					update(con, "DELETE FROM AssignmentsTable WHERE activityid = ? AND resourceid = ?", activityId, oldUser);
				} else {
					update(con, "UPDATE AssignmentsTable SET resourceid = ?, isaccepted = FALSE"
							+ " WHERE activityid = ? AND resourceid = ?", newUser, activityId, oldUser);
				}
			}
			con.commit();
			return activityId;
		} catch (Exception e) {
			// Every failure, including the check exceptions, is rolled back and rethrown
			// unchanged; the finally closes the connection either way.
			con.rollback();
			throw e;
		} finally {
			DBUtils.closeConnection(con);
		}
	}

	// dodaje kolumne "wyrazenie [as alias]" do wybieranych, kluczowana aliasem lub nazwa bez tabeli
	private static void addColumn(Map<String, String> select, String key) {
		// Splits on a case-insensitive "as" between whitespace. "activities.name as actname" gives
		// two parts, and "activities.name" alone gives one.
		String[] parts = key.trim().split("(?i)\\s+as\\s+");
		String expression = COLUMNS.get(parts[0].toLowerCase());
		if (expression == null) {
			log.debug("Pominieto nieznana kolumne: " + key);
			return;
		}
		// Without an alias, the label is the text after the last dot:
		// "pm_process_translation.name" gives "name". A key with no dot keeps its whole name,
		// since lastIndexOf returns -1.
		String label = parts.length > 1 ? parts[1] : parts[0].substring(parts[0].lastIndexOf('.') + 1);
		label = label.toLowerCase();
		// The label goes into the SQL text as written, so only identifiers of lower-case letters,
		// digits and underscores pass.
		if (!label.matches("[a-z_][a-z0-9_]*")) {
			log.debug("Pominieto niepoprawny alias kolumny: " + key);
			return;
		}
		// The first column to take a label keeps it. "activities.name" after
		// "pm_process_translation.name" also labels "name", so it is dropped unless it has an
		// alias.
		if (!select.containsKey(label)) {
			select.put(label, expression);
		}
	}

	private static List<Map<String, String>> find(Map<String, String> select, Map<String, String> criteria,
			String orderProperty, String order) {
		// DISTINCT merges rows that become equal once only the chosen columns are kept, such as
		// one activity held by two users when resourceid is not selected.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT ");
		String separator = "";
		for (Map.Entry<String, String> column : select.entrySet()) {
			sql.append(separator).append(column.getValue()).append(" AS ").append(column.getKey());
			separator = ", ";
		}
		sql.append(FROM);
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (Map.Entry<String, String> criterion : criteria.entrySet()) {
			String expression = COLUMNS.get(criterion.getKey().toLowerCase());
			if (expression != null && !isEmpty(criterion.getValue())) {
				// Parameters are named p0, p1 and so on by count, so each name is unique. Unknown
				// keys and blank values were skipped above.
				String parameter = "p" + parameters.size();
				sql.append(" AND ").append(expression).append(" = :").append(parameter);
				parameters.put(parameter, criterion.getValue());
			}
		}
		String orderLabel = orderLabel(select, orderProperty);
		if (orderLabel != null) {
			// Only "desc", in any case, gives DESC; any other value, null included, sorts
			// ascending.
			sql.append(" ORDER BY ").append(orderLabel).append("desc".equalsIgnoreCase(order) ? " DESC" : " ASC");
		}
		log.debug(sql);

		SQLBuilder builder = new SQLBuilder(sql.toString());
		for (String label : select.keySet()) {
			builder.addScalar(label, StandardBasicTypes.STRING);
		}
		builder.setParameters(parameters);
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		// The String cast holds because every selected label is registered above as a STRING
		// scalar.
		for (Map<String, Object> row : FinderFactory.getSQLFinder().find(builder)) {
			Map<String, String> result = new HashMap<String, String>();
			for (Map.Entry<String, Object> cell : row.entrySet()) {
				result.put(cell.getKey(), (String) cell.getValue());
			}
			results.add(result);
		}
		return results;
	}

	// kolumna wyniku, po ktorej sortowac: podana alias/nazwa, o ile jest wsrod wybieranych
	private static String orderLabel(Map<String, String> select, String orderProperty) {
		if (isEmpty(orderProperty)) {
			return null;
		}
		String property = orderProperty.toLowerCase();
		if (select.containsKey(property)) {
			return property;
		}
		// Falls back to matching by expression. For example, "activities.name" is not a label, but
		// its expression matches the column labelled actname, so the sort uses actname.
		String expression = COLUMNS.get(property);
		for (Map.Entry<String, String> column : select.entrySet()) {
			if (column.getValue().equals(expression)) {
				return column.getKey();
			}
		}
		return null;
	}

	private static int count(Connection con, String sql, String... values) throws Exception {
		try (PreparedStatement ps = prepare(con, sql, values); ResultSet rs = ps.executeQuery()) {
			// COUNT(*) without GROUP BY returns exactly one row, so the result of next() is not
			// checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void update(Connection con, String sql, String... values) throws Exception {
		try (PreparedStatement ps = prepare(con, sql, values)) {
			ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, String... values) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setString(i + 1, values[i]);
		}
		return ps;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
