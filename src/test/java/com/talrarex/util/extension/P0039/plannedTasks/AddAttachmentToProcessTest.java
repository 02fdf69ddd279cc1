package com.talrarex.util.extension.P0039.plannedTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

public class AddAttachmentToProcessTest extends HostTestSupport {

	@Test
	public void attachesTheMailsNotYetAttachedToTheInvoiceProcessOfTheirMailId() throws Exception {
		sql("DELETE FROM pm_indecies WHERE docclassId IN (SELECT id FROM pm_docclasses WHERE docClassName = 'Maile faktur');"
				+ "DELETE FROM pm_docclasses WHERE docClassName = 'Maile faktur'; DROP TABLE IF EXISTS pm_idx0006201;"
				+ "DELETE FROM pm_docs_processes WHERE processId IN ('P-6201', 'P-6202');"
				+ "DELETE FROM ProcessVariables WHERE ProcessId IN ('P-6201', 'P-6202');"
				+ "DELETE FROM Processes WHERE Id IN ('P-6201', 'P-6202');"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6201, 'Maile faktur');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6211, 6201, 'Id maila');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6212, 6201, 'Podłączono do procesu');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('P-6201', 'ax_faktury', 'ax_fakt', '1000000');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('P-6202', 'ax_faktury', 'ax_fakt', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('P-6201', 'id_maila', 'MAIL-61');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('P-6202', 'id_maila', 'MAIL-62');");
		WfDocument waiting = mail("MAIL-61", null);
		mail("MAIL-62", "TAK");

		String out = host("task", AddAttachmentToProcess.class.getName(), "attachMailToProcess");

		assertTrue(out, out.contains("attachMailToProcess finished"));
		List<WfDocument> attached = FinderFactory.getDocumentFinder().getDocumentsFromProcess("P-6201");
		assertEquals(1, attached.size());
		assertEquals(waiting.getId(), attached.get(0).getId());
		assertEquals("TAK", attached.get(0).getIndexByName("Podłączono do procesu").getValue());
		assertTrue(FinderFactory.getDocumentFinder().getDocumentsFromProcess("P-6202").isEmpty());
	}

	private static WfDocument mail(String mailId, String attached) {
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(6201L);
		definition.setFileName(mailId + ".eml");
		definition.setUserName("admin");
		definition.setInputStream(new ByteArrayInputStream(mailId.getBytes(StandardCharsets.UTF_8)));
		WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);
		document.setIndexValue(6211L, mailId);
		document.setIndexValue(6212L, attached);
		return document;
	}
}
