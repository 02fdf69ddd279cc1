/*
 * Part of the stand-in for the PlusWorkflow server's document archive: where it keeps things.
 * Classes in pm_docclasses, their indexes in pm_indecies, files in pm_files (contents in the folder
 * pwfl.files.dir of Shark.conf), attachments to processes in pm_docs_processes, and the documents of
 * a class with their index values in the class's own table pm_idx000<class id> (id, fileid, one
 * column idx000<index id> per index), made or widened here whenever the class is used.
 */
package com.valdador.pwfl.archive;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.valdador.pwfl.workflow.EngineDatabase;

class ArchiveStore {

	/** The table of the class's documents, with a column for each of its indexes. */
	static String classTable(Long classId) {
		if (EngineDatabase.queryOne("SELECT id FROM pm_docclasses WHERE id = ?", classId) == null) {
			throw new IllegalArgumentException("No document class with id " + classId);
		}
		String table = "pm_idx000" + classId;
		EngineDatabase.update("CREATE TABLE IF NOT EXISTS " + table + " (id BIGINT IDENTITY PRIMARY KEY, fileid BIGINT)");
		for (DocumentClassIndex index : indexes(classId)) {
			EngineDatabase.update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column(index.getId())
					+ " VARCHAR(4000)");
		}
		return table;
	}

	static String column(Long indexId) {
		return "idx000" + indexId;
	}

	static Set<DocumentClassIndex> indexes(Long classId) {
		Set<DocumentClassIndex> indexes = new LinkedHashSet<DocumentClassIndex>();
		for (Map<String, Object> row : EngineDatabase.query("SELECT id, indexName FROM pm_indecies WHERE docclassId = ?"
				+ " ORDER BY id", classId)) {
			indexes.add(new DocumentClassIndex(((Number) row.get("ID")).longValue(), (String) row.get("INDEXNAME")));
		}
		return indexes;
	}

	/** The document, or null when the class has no document with that id. */
	static WfDocument document(Long classId, Long documentId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT * FROM " + classTable(classId) + " WHERE id = ?",
				documentId);
		if (row == null) {
			return null;
		}
		Number fileId = (Number) row.get("FILEID");
		WfDocument document = new WfDocument(documentId, classId, fileId == null ? null : file(fileId.longValue()));
		for (DocumentClassIndex index : indexes(classId)) {
			document.putIndex(new IndexInfo(index.getId(), index.getName(),
					(String) row.get(column(index.getId()).toUpperCase())));
		}
		return document;
	}

	static WfFile file(long fileId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT fileName, description, fullPath, uploader FROM pm_files"
				+ " WHERE id = ?", fileId);
		return row == null ? null : new WfFile(fileId, (String) row.get("FILENAME"), (String) row.get("DESCRIPTION"),
				(String) row.get("FULLPATH"), (String) row.get("UPLOADER"));
	}

	static void setIndexValue(Long classId, Long documentId, Long indexId, String value) {
		EngineDatabase.update("UPDATE " + classTable(classId) + " SET " + column(indexId) + " = ? WHERE id = ?", value,
				documentId);
	}
}
