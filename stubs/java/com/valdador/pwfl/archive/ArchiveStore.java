/*
 * Part of the stand-in for the PlusWorkflow server's document archive: where it keeps things.
 * Classes in pm_docclasses, their indexes in pm_indecies, files in pm_files (contents in the folder
 * pwfl.files.dir of Shark.conf), attachments to processes in pm_docs_processes, and the documents of
 * a class with their index values in the class's own table pm_idx000<class id> (id, fileid, one
 * column idx000<index id> per index), made or widened here whenever the class is used.
 */
package com.valdador.pwfl.archive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import com.valdador.pwfl.database.DBUtils;

class ArchiveStore {

	static Connection connect() throws SQLException {
		return DBUtils.connectToDB();
	}

	static boolean classExists(Connection con, Long classId) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT id FROM pm_docclasses WHERE id = ?")) {
			ps.setLong(1, classId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** The table of the class's documents, with a column for each of its indexes. */
	static String classTable(Connection con, Long classId) throws SQLException {
		if (!classExists(con, classId)) {
			throw new IllegalArgumentException("No document class with id " + classId);
		}
		String table = "pm_idx000" + classId;
		try (Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS " + table + " (id BIGINT IDENTITY PRIMARY KEY, fileid BIGINT)");
			for (DocumentClassIndex index : indexes(con, classId)) {
				st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column(index.getId()) + " VARCHAR(4000)");
			}
		}
		return table;
	}

	static String column(Long indexId) {
		return "idx000" + indexId;
	}

	static Set<DocumentClassIndex> indexes(Connection con, Long classId) throws SQLException {
		Set<DocumentClassIndex> indexes = new LinkedHashSet<DocumentClassIndex>();
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT id, indexName FROM pm_indecies WHERE docclassId = ? ORDER BY id")) {
			ps.setLong(1, classId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					indexes.add(new DocumentClassIndex(rs.getLong(1), rs.getString(2)));
				}
			}
		}
		return indexes;
	}

	/** The document, or null when the class has no document with that id. */
	static WfDocument document(Connection con, Long classId, Long documentId) throws SQLException {
		String table = classTable(con, classId);
		Set<DocumentClassIndex> indexes = indexes(con, classId);
		try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + table + " WHERE id = ?")) {
			ps.setLong(1, documentId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				WfDocument document = new WfDocument(documentId, classId, file(con, rs.getLong("fileid")));
				for (DocumentClassIndex index : indexes) {
					document.putIndex(new IndexInfo(index.getId(), index.getName(), rs.getString(column(index.getId()))));
				}
				return document;
			}
		}
	}

	static WfFile file(Connection con, long fileId) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(
				"SELECT fileName, description, fullPath, uploader FROM pm_files WHERE id = ?")) {
			ps.setLong(1, fileId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new WfFile(fileId, rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)) : null;
			}
		}
	}

	static void setIndexValue(Long classId, Long documentId, Long indexId, String value) {
		try (Connection con = connect();
				PreparedStatement ps = con.prepareStatement(
						"UPDATE " + classTable(con, classId) + " SET " + column(indexId) + " = ? WHERE id = ?")) {
			ps.setString(1, value);
			ps.setLong(2, documentId);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
