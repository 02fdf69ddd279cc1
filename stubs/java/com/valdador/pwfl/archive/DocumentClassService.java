/*
 * Stand-in for the PlusWorkflow server's document class service.
 */
package com.valdador.pwfl.archive;

import java.util.Map;

import com.valdador.pwfl.workflow.EngineDatabase;

public class DocumentClassService {

	/** The class of that name with its indexes (always loaded), or null when there is none. */
	public DocumentClass getDocumentClass(String name, String... relations) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT id FROM pm_docclasses WHERE docClassName = ? ORDER BY id",
				name);
		if (row == null) {
			return null;
		}
		Long id = ((Number) row.get("ID")).longValue();
		ArchiveStore.classTable(id);
		return new DocumentClass(id, ArchiveStore.indexes(id));
	}
}
