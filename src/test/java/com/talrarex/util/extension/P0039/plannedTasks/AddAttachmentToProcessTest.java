/*
 * Runs the scheduled attachMailToProcess task of two classes and checks which processes each mail
 * document ends up in and how its attached flag is set. The AddAttachmentToProcess tests put mail
 * ids in the id_maila process variable, while the AddAttachmentToProcessTmp test seeds them only
 * in the pm_idx_ax_fakt index table. Each test uses its own document class id, which keeps their
 * mails and index tables apart. The mail helper stores a document before writing its mail id
 * index.
 */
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
	public void attachesTheInvoiceMailToTheInvoiceProcessWithItsMailId() throws Exception {
		// Dropping the index table first means class 6201 starts with no documents from an earlier
		// run; the class gets a mail id index and an attached flag index.
		sql("DROP TABLE IF EXISTS pm_idx0006201;"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6201, 'Maile faktur');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6211, 6201, 'Id maila');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6212, 6201, 'Podłączono do procesu');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State)"
				+ " VALUES ('att_p1', 'ax_faktury', 'ax_fakt', 'Faktury', '1000000');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State)"
				+ " VALUES ('att_p2', 'ax_faktury', 'ax_fakt', 'Faktury', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('att_p1', 'id_maila', 'MAIL-7');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('att_p2', 'id_maila', 'MAIL-8');");
		// MAIL-8 matches only att_p2; att_p1 waits for MAIL-7, which no document carries.
		WfDocument mail = mail(6201L, 6211L, "MAIL-8");

		String out = host("task", AddAttachmentToProcess.class.getName(), "attachMailToProcess");

		assertTrue(out, out.contains("attachMailToProcess finished"));
		assertEquals(0, FinderFactory.getDocumentFinder().getDocumentsFromProcess("att_p1").size());
		List<WfDocument> attached = FinderFactory.getDocumentFinder().getDocumentsFromProcess("att_p2");
		assertEquals(1, attached.size());
		assertEquals(mail.getId(), attached.get(0).getId());
		// After attaching, the mail's 'Podłączono do procesu' index reads TAK; the document is
		// looked up by its id together with its class.
		assertEquals("TAK", FinderFactory.getDocumentFinder().getDocument(mail.getId(), 6201L)
				.getIndexByName("Podłączono do procesu").getValue());
	}

	@Test
	public void aMailOfNoInvoiceProcessDoesNotStopTheOthers() throws Exception {
		sql("DROP TABLE IF EXISTS pm_idx0006301;"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6301, 'Maile faktur');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6311, 6301, 'Id maila'), (6312, 6301, 'Podłączono do procesu');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('att_p3', 'ax_faktury', 'ax_fakt', 'Faktury', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('att_p3', 'id_maila', 'MAIL-5');");
		// MAIL-4 matches no process; the test passes only if that does not keep MAIL-5 from being
		// attached to att_p3.
		mail(6301L, 6311L, "MAIL-4");
		WfDocument mail = mail(6301L, 6311L, "MAIL-5");

		host("task", AddAttachmentToProcess.class.getName(), "attachMailToProcess");

		assertEquals(mail.getId(), FinderFactory.getDocumentFinder().getDocumentsFromProcess("att_p3").get(0).getId());
	}

	@Test
	public void attachesEachInvoiceMailToTheProcessesOfItsMailIdAndMarksTheRestAsNotAttached() throws Exception {
		// This class names its flag index 'Podpięty do procesu' and adds 'Data dodania'. Two index
		// rows share MAIL-1, so one mail is expected in both processes.
		sql("DROP TABLE IF EXISTS pm_idx0006101;"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6101, 'Maile faktur');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6111, 6101, 'Id maila');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6112, 6101, 'Podpięty do procesu');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6113, 6101, 'Data dodania');"
				+ "INSERT INTO pm_idx_ax_fakt (processId, id_maila) VALUES ('P-6101', 'MAIL-1');"
				+ "INSERT INTO pm_idx_ax_fakt (processId, id_maila) VALUES ('P-6102', 'MAIL-1');");
		WfDocument known = mail(6101L, 6111L, "MAIL-1");
		WfDocument unknown = mail(6101L, 6111L, "MAIL-2");

		String out = host("task", AddAttachmentToProcessTmp.class.getName(), "attachMailToProcess");

		assertTrue(out, out.contains("attachMailToProcess finished"));
		for (String processId : new String[] { "P-6101", "P-6102" }) {
			List<WfDocument> attached = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId);
			assertEquals(1, attached.size());
			assertEquals(known.getId(), attached.get(0).getId());
		}
		assertEquals("TAK", FinderFactory.getDocumentFinder().getDocument(known.getId(), 6101L).getIndexByName("Podpięty do procesu").getValue());
		// A mail with no matching process is still marked, with NIE.
		assertEquals("NIE", FinderFactory.getDocumentFinder().getDocument(unknown.getId(), 6101L).getIndexByName("Podpięty do procesu").getValue());
	}

	/** A mail of the document class given, its mail id in the index given. */
	private static WfDocument mail(long documentClassId, long mailIdIndex, String mailId) {
		// The document gets the file name mailId.eml and the mail id's UTF-8 bytes as content,
		// under user admin.
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClassId);
		definition.setFileName(mailId + ".eml");
		definition.setUserName("admin");
		definition.setInputStream(new ByteArrayInputStream(mailId.getBytes(StandardCharsets.UTF_8)));
		WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);
		// The index is written after addDocument, once the document exists in its class.
		document.setIndexValue(mailIdIndex, mailId);
		return document;
	}
}
