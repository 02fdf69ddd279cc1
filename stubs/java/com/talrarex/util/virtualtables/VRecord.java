/*
 * Stand-in for the PlusWorkflow server's virtual table records (com.talrarex.util.virtualtables.VRecord):
 * records in pm_vrecords, their values in pm_vvalues, in the order they were added.
 */
package com.talrarex.util.virtualtables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valdador.pwfl.database.DBUtils;

public class VRecord {

	private static Logger log = Logger.getLogger(VRecord.class);

	private static final String SELECT = "SELECT r.id, v.columnname, v.cellvalue FROM pm_vrecords r"
			+ " JOIN pm_vvalues v ON v.recordid = r.id WHERE r.tablename = ?";

	/** All records of the table; an empty list when there are none, null when they cannot be read. */
	public static ArrayList<Record> getRecords(String tableId) {
		return read(SELECT + " ORDER BY r.id", tableId);
	}

	/** The records of the table whose value in the column equals the given one. */
	public static ArrayList<Record> getRecordsWhere(String tableId, String columnId, String value) {
		return read(SELECT + " AND r.id IN (SELECT recordid FROM pm_vvalues WHERE columnname = ? AND cellvalue = ?)"
				+ " ORDER BY r.id", tableId, columnId, value);
	}

	private static ArrayList<Record> read(String query, String... params) {
		Map<Long, Record> records = new LinkedHashMap<Long, Record>();
		try (Connection con = DBUtils.connectToDB(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Record record = records.get(rs.getLong(1));
					if (record == null) {
						record = new Record();
						records.put(rs.getLong(1), record);
					}
					record.setValue(rs.getString(2), rs.getString(3));
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return null;
		}
		return new ArrayList<Record>(records.values());
	}
}
