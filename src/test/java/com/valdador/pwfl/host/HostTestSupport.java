package com.valdador.pwfl.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;

/** Runs host commands in the test's JVM, as `mvn exec:java` runs them, and returns what they printed. */
public abstract class HostTestSupport {

	/** Every test starts on the empty tables of the schemas: what it needs, it loads itself. */
	@Before
	public void emptyTheDatabase() throws Exception {
		// The schema stays and only the rows go, so each test pays no cost for recreating tables.
		try (Connection con = DBUtils.connectToDB(); Statement st = con.createStatement()) {
			List<String> tables = new ArrayList<String>();
			// Only base tables of the PUBLIC and DBO schemas are listed, so views and system
			// tables are left alone. Names are quoted so that their case is kept.
			try (ResultSet rs = st.executeQuery("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA IN ('PUBLIC', 'DBO')")) {
				while (rs.next()) {
					tables.add("\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"");
				}
			}
			// Foreign keys would stop a parent table from being truncated while child rows remain.
			// They are off for the loop and on again after it.
			st.execute("SET REFERENTIAL_INTEGRITY FALSE");
			for (String table : tables) {
				st.execute("TRUNCATE TABLE " + table);
			}
			st.execute("SET REFERENTIAL_INTEGRITY TRUE");
		}
	}

	/**
	 * The arguments are those of the command line. Output is written and read as UTF-8, so Polish
	 * text comes back unchanged.
	 */
	protected String host(String... args) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		new PlusWorkflowHost(new PrintStream(buffer, true, "UTF-8")).run(args);
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Loads data the way a user's data gets in: an SQL script run by `host sql`. */
	protected void sql(String script) throws Exception {
		// host sql reads a path, hence the file. It is deleted even when the script fails.
		File file = File.createTempFile("data", ".sql");
		try {
			Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
			host("sql", file.getPath());
		} finally {
			file.delete();
		}
	}

	/** The variables of a process, as the process service reads them. */
	protected static Map<String, Object> processVariables(String processId) throws Exception {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	/** The first column of the rows a query finds, one a line. */
	protected static String column(String query, Object... params) {
		StringBuilder sb = new StringBuilder();
		// This is meant for one-column queries. With more columns, which value comes first depends
		// on the row map's order.
		for (Map<String, Object> row : EngineDatabase.query(query, params)) {
			sb.append(row.values().iterator().next()).append('\n');
		}
		return sb.toString();
	}

	/** The comments written on a process, in the order written, one a line. */
	protected static String comments(String processId) {
		return column("SELECT activity_comment FROM pm_activitycomments WHERE processId = ? ORDER BY id", processId);
	}

	/** The state of an activity as the engine keeps it in Activities. */
	protected static String activityState(String activityId) {
		// trim drops the newline that column appends.
		return column("SELECT State FROM Activities WHERE Id = ?", activityId).trim();
	}
}
