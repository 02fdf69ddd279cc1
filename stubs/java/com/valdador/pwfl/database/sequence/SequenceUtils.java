/*
 * Stand-in for the PlusWorkflow server's named sequences: a database sequence per name,
 * created at its first use.
 */
package com.valdador.pwfl.database.sequence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.valdador.pwfl.database.DBUtils;

public class SequenceUtils {

	public static synchronized long nextValue(String name) {
		try (Connection con = DBUtils.connectToDB(); Statement st = con.createStatement()) {
			String quoted = "\"" + name.replace("\"", "\"\"") + "\"";
			st.execute("CREATE SEQUENCE IF NOT EXISTS " + quoted + " START WITH 1");
			try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + quoted)) {
				rs.next();
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
