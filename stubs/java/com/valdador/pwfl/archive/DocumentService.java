/*
 * Stand-in for the PlusWorkflow server's document service: adds documents to the archive (the
 * stream as a file under pwfl.files.dir of Shark.conf) and attaches them to processes.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

import com.valdador.pwfl.archive.util.DocumentDefinition;

public class DocumentService {

	private static Logger log = Logger.getLogger(DocumentService.class);

	public WfDocument addDocument(DocumentDefinition definition) {
		Long classId = definition.getDocumentClassId();
		try (Connection con = ArchiveStore.connect()) {
			String table = ArchiveStore.classTable(con, classId);
			long fileId;
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO pm_files (fileName, description, uploader, created)"
					+ " VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, definition.getFileName());
				ps.setString(2, definition.getDescription());
				ps.setString(3, definition.getUserName());
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
				fileId = generatedKey(ps);
			}
			File dir = new File(Shark.getInstance().getProperties().getProperty("pwfl.files.dir", "data/files"));
			File file = new File(dir, fileId + "_" + definition.getFileName()).getAbsoluteFile();
			dir.mkdirs();
			Files.copy(definition.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try (PreparedStatement ps = con.prepareStatement("UPDATE pm_files SET fullPath = ? WHERE id = ?")) {
				ps.setString(1, file.getPath());
				ps.setLong(2, fileId);
				ps.executeUpdate();
			}
			long documentId;
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (fileid) VALUES (?)",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setLong(1, fileId);
				ps.executeUpdate();
				documentId = generatedKey(ps);
			}
			log.debug("Document " + documentId + " of class " + classId + " stored in " + file);
			if (definition.getProcessId() != null) {
				attach(con, documentId, classId, definition.getUserName(), definition.getProcessId(), null);
			}
			return ArchiveStore.document(con, classId, documentId);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store the file " + definition.getFileName(), e);
		}
	}

	public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
		attachDocumentToProcess(document.getId(), document.getDocumentClassId(), userName, processId, activityId);
	}

	public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId,
			String activityId) {
		try (Connection con = ArchiveStore.connect()) {
			if (ArchiveStore.document(con, documentClassId, documentId) == null) {
				throw new IllegalArgumentException("No document " + documentId + " in class " + documentClassId);
			}
			attach(con, documentId, documentClassId, userName, processId, activityId);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void detachDocumentFromProcess(Long documentId, Long documentClassId, String processId) {
		try (Connection con = ArchiveStore.connect();
				PreparedStatement ps = con.prepareStatement(
						"DELETE FROM pm_docs_processes WHERE docId = ? AND docclassId = ? AND processId = ?")) {
			ps.setLong(1, documentId);
			ps.setLong(2, documentClassId);
			ps.setString(3, processId);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void attach(Connection con, Long documentId, Long classId, String userName, String processId,
			String activityId) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO pm_docs_processes"
				+ " (docId, docclassId, processId, activityId, userName)"
				+ " SELECT ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM pm_docs_processes"
				+ " WHERE docId = ? AND docclassId = ? AND processId = ?)")) {
			ps.setLong(1, documentId);
			ps.setLong(2, classId);
			ps.setString(3, processId);
			ps.setString(4, activityId);
			ps.setString(5, userName);
			ps.setLong(6, documentId);
			ps.setLong(7, classId);
			ps.setString(8, processId);
			ps.executeUpdate();
		}
	}

	private static long generatedKey(PreparedStatement ps) throws SQLException {
		try (ResultSet keys = ps.getGeneratedKeys()) {
			keys.next();
			return keys.getLong(1);
		}
	}
}
