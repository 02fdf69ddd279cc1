package com.talrarex.util.extension.P0039;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The project's database functions (aliases in schema.sql): dbo.Split, dbo.ZamowieniaEksportNr1,
 * dbo.ZamowieniaEksportNr2 and the procedure sp_updateOrderStatus.
 */
public class SqlFunctions {

	private static final String ZAMOWIENIA_Z_ZADAN = "SELECT v.VarValue AS nr_zamowienia FROM Activities a "
			+ "JOIN ActivityVariables v ON v.ActivityId = a.Id AND v.Name = 't1_nr_zamowienia' "
			+ "WHERE a.ProcessId = ? AND a.ActivityDefinitionId = ? AND a.State = '1000007' "
			+ "ORDER BY a.LastStateTime DESC, a.Id DESC OFFSET ? ROWS";

	/** dbo.Split(lista, separator): one row (column items) per part of the list */
	public static ResultSet split(String lista, String separator) {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("items", Types.VARCHAR, 4000, 0);
		if (lista != null) {
			for (String s : lista.split(java.util.regex.Pattern.quote(separator), -1)) {
				rs.addRow(s);
			}
		}
		return rs;
	}

	/** Orders of the invoice sent with the first export: as the last completed registration left them */
	public static ResultSet zamowieniaEksportNr1(Connection conn, String processId) throws SQLException {
		return zamowieniaZZadan(conn, processId, "rejestracja", 0);
	}

	/** Orders sent with the previous export of changes: as the explanation before the last one left them */
	public static ResultSet zamowieniaEksportNr2(Connection conn, String processId) throws SQLException {
		return zamowieniaZZadan(conn, processId, "wyjasnienie", 1);
	}

	private static ResultSet zamowieniaZZadan(Connection conn, String processId, String activityDefId, int pominiete)
			throws SQLException {
		PreparedStatement st = conn.prepareStatement(ZAMOWIENIA_Z_ZADAN);
		st.setString(1, processId);
		st.setString(2, activityDefId);
		st.setInt(3, pominiete);
		return st.executeQuery();
	}

	/** sp_updateOrderStatus(nr_zamowienia): marks the order's lines the workflow has handled as invoiced in SAP */
	public static void updateOrderStatus(Connection conn, String nrZamowienia) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(
				"UPDATE pm_cust_zamowienia SET status_wf = 'Zafakturowane' WHERE nr_zamowienia = ? AND status_wf IS NOT NULL")) {
			st.setString(1, nrZamowienia);
			st.executeUpdate();
		}
	}
}
