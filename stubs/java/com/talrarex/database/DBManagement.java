/*
 * Stand-in for the PlusWorkflow server's older database API (com.talrarex.database.DBManagement):
 * the archive's indexes, searches and templates, on the same tables as com.valdador.pwfl.archive.
 */
package com.talrarex.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.EngineDatabase;

public class DBManagement {

	/**
	 * Engine stand-in: writes the variables to the process's row of the project's index table
	 * pm_idx_<processDefinitionId> (see EngineDatabase.writeIndex); true when done.
	 */
	public Boolean SaveVariableValuesToDB(SharkTransaction t, Package pack, WfProcess process,
			Map<String, Object> variables) {
		EngineDatabase.writeIndex(process.key(t), variables);
		return true;
	}

	/**
	 * The documents of the class whose indexes hold the given values. The project passes only empty
	 * values for the other criteria, and the stand-in does not read them.
	 */
	public static ArrayList<DocumentData> SearchDocClass(HashMap<IndexTable, String> hmIndecies, String sDocClassId,
			String sOther1, String sOther2, String sOther3, int iOther1, int iOther2, int iOther3, int iOther4, long lOther) {
		Map<Long, Object> indexes = new HashMap<Long, Object>();
		for (Map.Entry<IndexTable, String> index : hmIndecies.entrySet()) {
			indexes.put(index.getKey().getId(), index.getValue());
		}
		ArrayList<DocumentData> found = new ArrayList<DocumentData>();
		for (WfDocument document : FinderFactory.getDocumentFinder()
				.findByIndexes(Long.valueOf(sDocClassId), indexes, new ArrayList<Sorter>(), 0, null).getData()) {
			found.add(new DocumentData(document.getId()));
		}
		return found;
	}

	/** Writes the values (keyed by index id) to the document's indexes. */
	public static void UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId) {
		WfDocument document = FinderFactory.getDocumentFinder().getDocument(Long.valueOf(sDocumentId), Long.valueOf(sDocClassId));
		if (document == null) {
			throw new IllegalArgumentException("No document " + sDocumentId + " in class " + sDocClassId);
		}
		for (Map.Entry<String, Object> index : hmIndecies.entrySet()) {
			document.setIndexValue(Long.valueOf(index.getKey()), index.getValue() == null ? null : index.getValue().toString());
		}
	}

	/** The class's index of that name, or null. */
	public IndexTable getIndexByNameInDocClass(String sDocClassId, String sIndexName) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT id FROM pm_indecies WHERE docclassId = ?"
				+ " AND indexName = ? ORDER BY id", Long.parseLong(sDocClassId), sIndexName);
		return row == null ? null : new IndexTable(((Number) row.get("ID")).longValue());
	}

	/** The template of that id, or null. */
	public DocumentTemplateTable getDocumentTemplate(String sTemplateId) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT templatePath FROM pm_documenttemplates WHERE id = ?",
				Long.parseLong(sTemplateId));
		return row == null ? null : new DocumentTemplateTable((String) row.get("TEMPLATEPATH"));
	}

	public void addComments(CommentsTable comment) {
		CommentDAO.addComment(comment);
	}

	/** The processes of the definition whose variables hold the given values. */
	public static ArrayList<String> SearchProcess(HashMap<String, Object> hmIndecies, String sProcessDefId) {
		return new ArrayList<String>(FinderFactory.getProcessFinder().findProcessIdsByIndexes(sProcessDefId, hmIndecies));
	}
}
