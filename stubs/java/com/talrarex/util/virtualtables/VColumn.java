/*
 * Stand-in for the PlusWorkflow server's virtual table columns (com.talrarex.util.virtualtables.VColumn),
 * kept in pm_vcolumns.
 */
package com.talrarex.util.virtualtables;

public class VColumn {

	public static boolean exists(String tableId, String columnId) {
		return VTable.any("SELECT 1 FROM pm_vcolumns WHERE tablename = ? AND name = ?", tableId, columnId);
	}
}
