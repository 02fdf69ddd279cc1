/*
 * Stand-in for the PlusWorkflow server's process names for display (com.talrarex.util.locale.ProcessLocale):
 * the name of a newly created process, kept in pm_process_locale.
 */
package com.talrarex.util.locale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.valdador.pwfl.database.DBUtils;

public class ProcessLocale {

	public static void createProcessLocale(String processId, String processName, String processDefId)
			throws SQLException {
		try (Connection con = DBUtils.connectToDB();
				PreparedStatement ps = con.prepareStatement(
						"MERGE INTO pm_process_locale (processId, processDefId, name) KEY (processId) VALUES (?, ?, ?)")) {
			ps.setString(1, processId);
			ps.setString(2, processDefId);
			ps.setString(3, processName);
			ps.executeUpdate();
		}
	}
}
