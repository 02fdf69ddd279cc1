/*
 * Stand-in for the PlusWorkflow server's database access: JDBC connections to the server's
 * database (H2 in MSSQLServer mode at pwfl.db.url from Shark.conf). On the first connection in a
 * JVM it runs the server's schema (pwfl/schema.sql) and then the project's (schema.sql).
 */
package com.valdador.pwfl.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.h2.tools.RunScript;

public class DBUtils {

	private static Logger log = Logger.getLogger(DBUtils.class);

	public static final String DEFAULT_URL = "jdbc:h2:./data/pwfl;MODE=MSSQLServer;NON_KEYWORDS=TIMESTAMP;AUTO_SERVER=TRUE";

	private static boolean initialized;

	public static String getUrl() {
		return Shark.getInstance().getProperties().getProperty("pwfl.db.url", DEFAULT_URL);
	}

	public static Connection connectToDB() throws SQLException {
		Connection con = DriverManager.getConnection(getUrl(), "sa", "");
		synchronized (DBUtils.class) {
			if (!initialized) {
				runResource(con, "pwfl/schema.sql");
				runResource(con, "schema.sql");
				initialized = true;
			}
		}
		return con;
	}

	public static void closeConnection(Connection con) {
		try {
			con.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}

	public static void runScript(Connection con, Reader script) throws SQLException {
		RunScript.execute(con, script);
	}

	private static void runResource(Connection con, String name) throws SQLException {
		InputStream in = DBUtils.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			return;
		}
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			runScript(con, r);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
}
