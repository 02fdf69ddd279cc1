/*
 * Stand-in for the PlusWorkflow server's document service: adds documents to the archive (the
 * stream as a file under pwfl.files.dir of Shark.conf) and attaches them to processes.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.workflow.EngineDatabase;

public class DocumentService {

	private static Logger log = Logger.getLogger(DocumentService.class);

	public WfDocument addDocument(DocumentDefinition definition) {
		Long classId = definition.getDocumentClassId();
		String table = ArchiveStore.classTable(classId);
		long fileId = EngineDatabase.insert("INSERT INTO pm_files (fileName, description, uploader, created)"
				+ " VALUES (?, ?, ?, ?)", definition.getFileName(), definition.getDescription(), definition.getUserName(),
				new Date());
		File dir = new File(Shark.getInstance().getProperties().getProperty("pwfl.files.dir", "data/files"));
		File file = new File(dir, fileId + "_" + definition.getFileName()).getAbsoluteFile();
		dir.mkdirs();
		try {
			Files.copy(definition.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store the file " + definition.getFileName(), e);
		}
		EngineDatabase.update("UPDATE pm_files SET fullPath = ? WHERE id = ?", file.getPath(), fileId);
		long documentId = EngineDatabase.insert("INSERT INTO " + table + " (fileid) VALUES (?)", fileId);
		log.debug("Document " + documentId + " of class " + classId + " stored in " + file);
		if (definition.getProcessId() != null) {
			attach(documentId, classId, definition.getUserName(), definition.getProcessId(), null);
		}
		return ArchiveStore.document(classId, documentId);
	}

	public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
		attachDocumentToProcess(document.getId(), document.getDocumentClassId(), userName, processId, activityId);
	}

	public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId,
			String activityId) {
		if (ArchiveStore.document(documentClassId, documentId) == null) {
			throw new IllegalArgumentException("No document " + documentId + " in class " + documentClassId);
		}
		attach(documentId, documentClassId, userName, processId, activityId);
	}

	public void detachDocumentFromProcess(Long documentId, Long documentClassId, String processId) {
		EngineDatabase.update("DELETE FROM pm_docs_processes WHERE docId = ? AND docclassId = ? AND processId = ?",
				documentId, documentClassId, processId);
	}

	private static void attach(Long documentId, Long classId, String userName, String processId, String activityId) {
		EngineDatabase.update("INSERT INTO pm_docs_processes (docId, docclassId, processId, activityId, userName)"
				+ " SELECT ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM pm_docs_processes"
				+ " WHERE docId = ? AND docclassId = ? AND processId = ?)", documentId, classId, processId, activityId,
				userName, documentId, classId, processId);
	}
}
