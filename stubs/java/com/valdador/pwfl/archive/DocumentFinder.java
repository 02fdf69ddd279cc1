/*
 * Stand-in for the PlusWorkflow server's document finder.
 */
package com.valdador.pwfl.archive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

public class DocumentFinder {

	/** The document of that id in that class, or null. */
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		try (Connection con = ArchiveStore.connect()) {
			return ArchiveStore.document(con, documentClassId, documentId);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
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
		try (Connection con = ArchiveStore.connect();
				PreparedStatement ps = con.prepareStatement("SELECT DISTINCT docclassId, docId FROM pm_docs_processes"
						+ " WHERE processId = ? ORDER BY docclassId, docId")) {
			ps.setString(1, processId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					WfDocument document = ArchiveStore.document(con, rs.getLong(1), rs.getLong(2));
					if (document != null) {
						documents.add(document);
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return documents;
	}

	/**
	 * The documents of the class whose indexes hold the given values (a null value: the index is empty),
	 * from start, at most limit of them (all when limit is null), in the order they were added.
	 */
	public CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes,
			List<Sorter> sorters, int start, Integer limit) {
		List<WfDocument> documents = new ArrayList<WfDocument>();
		try (Connection con = ArchiveStore.connect()) {
			StringBuilder sql = new StringBuilder("SELECT id FROM " + ArchiveStore.classTable(con, documentClassId) + " WHERE 1 = 1");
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
			List<Long> ids = new ArrayList<Long>();
			try (PreparedStatement ps = con.prepareStatement(sql.append(" ORDER BY id").toString())) {
				for (int i = 0; i < values.size(); i++) {
					ps.setObject(i + 1, values.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						ids.add(rs.getLong(1));
					}
				}
			}
			int end = limit == null ? ids.size() : Math.min(ids.size(), start + limit);
			for (int i = start; i < end; i++) {
				documents.add(ArchiveStore.document(con, documentClassId, ids.get(i)));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return new CountedResult<WfDocument>(documents);
	}
}
