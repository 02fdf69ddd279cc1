/*
 * Stand-in for the PlusWorkflow server's virtual tables (com.talrarex.util.virtualtables.VTable):
 * the server's configurable lookup tables, kept in pm_vtables.
 */
package com.talrarex.util.virtualtables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.valdador.pwfl.database.DBUtils;

public class VTable {

	private static Logger log = Logger.getLogger(VTable.class);

	public static boolean exists(String tableId) {
		return VTable.any("SELECT 1 FROM pm_vtables WHERE name = ?", tableId);
	}

	static boolean any(String query, String... params) {
		try (Connection con = DBUtils.connectToDB(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
}
