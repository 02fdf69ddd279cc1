/*
 * Stand-in for the PlusWorkflow server's engine persistence: reads and writes the engine's rows
 * (Processes, Activities, their variables and assignments; stubs/resources/pwfl/schema.sql) and
 * keeps the project's process index tables pm_idx_<processDefinitionId> filled from the variables.
 */
package com.valdador.pwfl.workflow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.sequence.SequenceUtils;

public class EngineDatabase {

	private static Logger log = Logger.getLogger(EngineDatabase.class);

	/** Rows of a query, one map per row keyed by the column label in upper case. */
	public static List<Map<String, Object>> query(String sql, Object... params) {
		try (Connection con = DBUtils.connectToDB(); PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static Map<String, Object> queryOne(String sql, Object... params) {
		List<Map<String, Object>> rows = query(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static int update(String sql, Object... params) {
		try (Connection con = DBUtils.connectToDB(); PreparedStatement ps = prepare(con, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Runs an INSERT and returns the key the database generated for the new row. */
	public static long insert(String sql, Object... params) {
		try (Connection con = DBUtils.connectToDB();
				PreparedStatement ps = prepare(con, sql, Statement.RETURN_GENERATED_KEYS, params)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
		return prepare(con, sql, Statement.NO_GENERATED_KEYS, params);
	}

	private static PreparedStatement prepare(Connection con, String sql, int keys, Object... params)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql, keys);
		for (int i = 0; i < params.length; i++) {
			Object p = params[i] instanceof Date && !(params[i] instanceof Timestamp)
					? new Timestamp(((Date) params[i]).getTime()) : params[i];
			ps.setObject(i + 1, p);
		}
		return ps;
	}

	/** A new instance id like Shark's: a number from a sequence and the given parts joined by '_'. */
	public static String newId(String... parts) {
		StringBuilder sb = new StringBuilder(String.valueOf(SequenceUtils.nextValue("engine_instance_id")));
		for (String part : parts) {
			sb.append('_').append(part);
		}
		return sb.toString();
	}

	/** The variables of a process (table ProcessVariables) or of an activity (ActivityVariables). */
	public static Map<String, Object> readVariables(String table, String keyColumn, String id) {
		Map<String, Object> vars = new HashMap<String, Object>();
		for (Map<String, Object> row : query("SELECT Name, VarValue, VarType FROM " + table + " WHERE " + keyColumn
				+ " = ?", id)) {
			vars.put((String) row.get("NAME"), decode((String) row.get("VARTYPE"), (String) row.get("VARVALUE")));
		}
		return vars;
	}

	/** Sets the given variables (the others stay as they are). */
	public static void writeVariables(String table, String keyColumn, String id, Map<String, Object> vars) {
		for (Map.Entry<String, Object> var : vars.entrySet()) {
			String[] encoded = encode(var.getValue());
			update("MERGE INTO " + table + " (" + keyColumn + ", Name, VarValue, VarType) KEY (" + keyColumn
					+ ", Name) VALUES (?, ?, ?, ?)", id, var.getKey(), encoded[1], encoded[0]);
		}
	}

	/** A value as {type, text}. */
	public static String[] encode(Object value) {
		if (value == null) {
			return new String[] { "String", null };
		}
		if (value instanceof Date) {
			return new String[] { "Date", String.valueOf(((Date) value).getTime()) };
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Double || value instanceof Boolean) {
			return new String[] { value.getClass().getSimpleName(), value.toString() };
		}
		return new String[] { "String", value.toString() };
	}

	public static Object decode(String type, String text) {
		if (text == null) {
			return null;
		}
		switch (type) {
		case "Long":
			return Long.valueOf(text);
		case "Integer":
			return Integer.valueOf(text);
		case "Double":
			return Double.valueOf(text);
		case "Boolean":
			return Boolean.valueOf(text);
		case "Date":
			return new Date(Long.parseLong(text));
		default:
			return text;
		}
	}

	/** Fills the process's row of its index table from its variables (see writeIndex). */
	public static void refreshIndex(String processId) {
		writeIndex(processId, readVariables("ProcessVariables", "ProcessId", processId));
	}

	/**
	 * Fills the row of the process in pm_idx_<processDefinitionId>, where such a table exists: every
	 * column whose name is the name of one of the variables (ignoring case) gets the variable's value.
	 */
	public static void writeIndex(String processId, Map<String, Object> variables) {
		Map<String, Object> process = queryOne("SELECT ProcessDefinitionId FROM Processes WHERE Id = ?", processId);
		if (process == null || process.get("PROCESSDEFINITIONID") == null) {
			return;
		}
		String table = "pm_idx_" + process.get("PROCESSDEFINITIONID");
		List<Map<String, Object>> columns = query("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = SCHEMA() ORDER BY ORDINAL_POSITION", table);
		if (columns.isEmpty()) {
			return;
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		for (Map.Entry<String, Object> var : variables.entrySet()) {
			vars.put(var.getKey().toLowerCase(), var.getValue());
		}
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		List<String> lineNames = new ArrayList<String>();
		for (Map<String, Object> column : columns) {
			String name = (String) column.get("COLUMN_NAME");
			if (!name.equalsIgnoreCase("processId") && vars.containsKey(name.toLowerCase())) {
				Object value = vars.get(name.toLowerCase());
				boolean text = ((String) column.get("DATA_TYPE")).contains("CHAR");
				names.add("\"" + name + "\"");
				values.add(!text && "".equals(value) ? null : value);
				if (text && name.matches("(?i)t\\d+_.*")) {
					lineNames.add(name);
				}
			}
		}
		try {
			if (queryOne("SELECT 1 FROM " + table + " WHERE processId = ?", processId) == null) {
				update("INSERT INTO " + table + " (processId) VALUES (?)", processId);
			}
			if (!names.isEmpty()) {
				values.add(processId);
				update("UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE processId = ?",
						values.toArray());
			}
			if (!lineNames.isEmpty()) {
				writeLines(table, processId, lineNames, vars);
			}
		} catch (IllegalStateException e) {
			log.error("Cannot fill " + table + " for process " + processId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A dynamic table's columns (t1_..., t2_...) are indexed one row per line of the table, as the project's
	 * queries read them (t1_status_linii = 'Zamknięta' AND t1_numer_pozycji = :linia): the process's row
	 * repeated for each line, with that line's cells.
	 */
	private static void writeLines(String table, String processId, List<String> lineNames, Map<String, Object> vars) {
		Map<String, Object> row = queryOne("SELECT * FROM " + table + " WHERE processId = ?", processId);
		Map<String, String[]> cells = new HashMap<String, String[]>();
		int lines = 1;
		for (String name : lineNames) {
			Object value = vars.get(name.toLowerCase());
			cells.put(name.toUpperCase(), value == null ? new String[] { null } : value.toString().split(";", -1));
			lines = Math.max(lines, cells.get(name.toUpperCase()).length);
		}
		update("DELETE FROM " + table + " WHERE processId = ?", processId);
		List<String> columns = new ArrayList<String>(row.keySet());
		String insert = "INSERT INTO " + table + " (\"" + String.join("\", \"", columns) + "\") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		for (int line = 0; line < lines; line++) {
			List<Object> values = new ArrayList<Object>();
			for (String column : columns) {
				String[] lineCells = cells.get(column.toUpperCase());
				values.add(lineCells == null ? row.get(column) : line < lineCells.length ? lineCells[line] : "");
			}
			update(insert, values.toArray());
		}
	}
}
