/*
 * Stand-in for the PlusWorkflow server's dynamic table helper (com.talrarex.CUF.util.extension.DynamicTableFunctions):
 * a dynamic table column is one variable holding its cells joined by ';'.
 */
package com.talrarex.CUF.util.extension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talrarex.util.extension.ValidatorTools;

public class DynamicTableFunctions {

	/**
	 * The table's rows: the columns' cells side by side, shorter columns padded with empty cells, empty
	 * rows left out -- the rule of ValidatorTools.convertFromMapToListOfMaps, to which this hands on
	 * (a column that is not among the variables is empty).
	 */
	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> variables, String[] colIDs) {
		Map<String, String> columns = new HashMap<String, String>();
		for (String col : colIDs) {
			Object value = variables.get(col);
			columns.put(col, value == null ? "" : value.toString());
		}
		return ValidatorTools.convertFromMapToListOfMaps(null, columns, colIDs);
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
