/*
 * Stand-in for the PlusWorkflow server's virtual tables (com.talrarex.util.virtualtables.VTable):
 * the server's configurable lookup tables, kept in pm_vtables.
 */
package com.talrarex.util.virtualtables;

import org.apache.log4j.Logger;

import com.valdador.pwfl.workflow.EngineDatabase;

public class VTable {

	private static Logger log = Logger.getLogger(VTable.class);

	public static boolean exists(String tableId) {
		return VTable.any("SELECT 1 FROM pm_vtables WHERE name = ?", tableId);
	}

	static boolean any(String query, String... params) {
		try {
			return !EngineDatabase.query(query, (Object[]) params).isEmpty();
		} catch (IllegalStateException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
}
