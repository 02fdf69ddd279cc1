/*
 * Stand-in for the PlusWorkflow server's dynamic table helper (com.talrarex.CUF.util.extension.DynamicTableFunctions):
 * a dynamic table column is one variable holding its cells joined by ';'.
 */
package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicTableFunctions {

	/** The table's rows: the columns' cells side by side, shorter columns padded with empty cells; empty rows left out. */
	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> variables, String[] colIDs) {
		String[][] cells = new String[colIDs.length][];
		int rows = 0;
		for (int i = 0; i < colIDs.length; i++) {
			Object value = variables.get(colIDs[i]);
			cells[i] = (value == null ? "" : value.toString()).split(";", -1);
			rows = Math.max(rows, cells[i].length);
		}
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		for (int r = 0; r < rows; r++) {
			Map<String, String> row = new HashMap<String, String>();
			boolean empty = true;
			for (int i = 0; i < colIDs.length; i++) {
				String cell = r < cells[i].length ? cells[i][r] : "";
				row.put(colIDs[i], cell);
				empty = empty && cell.equals("");
			}
			if (!empty) {
				results.add(row);
			}
		}
		return results;
	}

	/** The table's columns: for each column one variable with its cells, row by row, joined by ';'. */
	public static Map<String, Object> convertFromListOfMapsToMap(List<Map<String, String>> rows, String[] colIDs) {
		Map<String, Object> variables = new HashMap<String, Object>();
		for (String col : colIDs) {
			StringBuilder column = new StringBuilder();
			for (int r = 0; r < rows.size(); r++) {
				String cell = rows.get(r).get(col);
				column.append(r > 0 ? ";" : "").append(cell == null ? "" : cell);
			}
			variables.put(col, column.toString());
		}
		return variables;
	}
}
