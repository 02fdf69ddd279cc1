/*
 * Stand-in for the PlusWorkflow server's virtual table records (com.talrarex.util.virtualtables.VRecord):
 * records in pm_vrecords, their values in pm_vvalues, in the order they were added.
 */
package com.talrarex.util.virtualtables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valdador.pwfl.workflow.EngineDatabase;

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
		try {
			for (Map<String, Object> row : EngineDatabase.query(query, (Object[]) params)) {
				Long id = ((Number) row.get("ID")).longValue();
				Record record = records.get(id);
				if (record == null) {
					record = new Record();
					records.put(id, record);
				}
				record.setValue((String) row.get("COLUMNNAME"), (String) row.get("CELLVALUE"));
			}
		} catch (IllegalStateException e) {
			log.error(e.getMessage(), e);
			return null;
		}
		return new ArrayList<Record>(records.values());
	}
}
