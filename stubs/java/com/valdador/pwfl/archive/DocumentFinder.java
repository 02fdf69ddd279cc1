/*
 * Stand-in for the PlusWorkflow server's document finder.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.EngineDatabase;

public class DocumentFinder {

	/** The document of that id in that class, or null. */
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return ArchiveStore.document(documentClassId, documentId);
	}

	/**
	 * The documents the activity shows: those attached to its process (the server narrows them by the
	 * activity's rights to the classes, which the stand-in does not keep).
	 */
	public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... relations) {
		return getDocumentsFromProcess(processId);
	}

	public List<WfDocument> getDocumentsFromProcess(String processId, String... relations) {
		List<WfDocument> documents = new ArrayList<WfDocument>();
		for (Map<String, Object> row : EngineDatabase.query("SELECT DISTINCT docclassId, docId FROM pm_docs_processes"
				+ " WHERE processId = ? ORDER BY docclassId, docId", processId)) {
			WfDocument document = ArchiveStore.document(((Number) row.get("DOCCLASSID")).longValue(),
					((Number) row.get("DOCID")).longValue());
			if (document != null) {
				documents.add(document);
			}
		}
		return documents;
	}

	/**
	 * The documents of the class whose indexes hold the given values (a null value: the index is empty),
	 * from start, at most limit of them (all when limit is null), in the order they were added.
	 */
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes,
			List<Sorter> sorters, int start, Integer limit) {
		StringBuilder sql = new StringBuilder("SELECT id FROM " + ArchiveStore.classTable(documentClassId) + " WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<Long, Object> index : indexes.entrySet()) {
			sql.append(" AND ").append(ArchiveStore.column(index.getKey()));
			if (index.getValue() == null) {
				sql.append(" IS NULL");
			} else {
				sql.append(" = ?");
				values.add(index.getValue().toString());
			}
		}
		List<Map<String, Object>> ids = EngineDatabase.query(sql.append(" ORDER BY id").toString(), values.toArray());
		List<WfDocument> documents = new ArrayList<WfDocument>();
		int end = limit == null ? ids.size() : Math.min(ids.size(), start + limit);
		for (int i = start; i < end; i++) {
			documents.add(ArchiveStore.document(documentClassId, ((Number) ids.get(i).get("ID")).longValue()));
		}
		return new CountedResult<WfDocument>(documents);
	}
}
