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

public class AddAttachmentToProcessTmpTest extends HostTestSupport {

	@Test
	public void attachesEachInvoiceMailToTheProcessesOfItsMailIdAndMarksTheRestAsNotAttached() throws Exception {
		sql("DELETE FROM pm_indecies WHERE docclassId IN (SELECT id FROM pm_docclasses WHERE docClassName = 'Maile faktur');"
				+ "DELETE FROM pm_docclasses WHERE docClassName = 'Maile faktur'; DROP TABLE IF EXISTS pm_idx0006101;"
				+ "DELETE FROM pm_docs_processes WHERE processId IN ('P-6101', 'P-6102');"
				+ "DELETE FROM pm_idx_ax_fakt WHERE processId IN ('P-6101', 'P-6102');"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6101, 'Maile faktur');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6111, 6101, 'Id maila');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6112, 6101, 'Podpięty do procesu');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (6113, 6101, 'Data dodania');"
				+ "INSERT INTO pm_idx_ax_fakt (processId, id_maila) VALUES ('P-6101', 'MAIL-1');"
				+ "INSERT INTO pm_idx_ax_fakt (processId, id_maila) VALUES ('P-6102', 'MAIL-1');");
		WfDocument known = mail("MAIL-1");
		WfDocument unknown = mail("MAIL-2");

		String out = host("task", AddAttachmentToProcessTmp.class.getName(), "attachMailToProcess");

		assertTrue(out, out.contains("attachMailToProcess finished"));
		for (String processId : new String[] { "P-6101", "P-6102" }) {
			List<WfDocument> attached = FinderFactory.getDocumentFinder().getDocumentsFromProcess(processId);
			assertEquals(1, attached.size());
			assertEquals(known.getId(), attached.get(0).getId());
		}
		assertEquals("TAK", index(known, "Podpięty do procesu"));
		assertEquals("NIE", index(unknown, "Podpięty do procesu"));
	}

	private static WfDocument mail(String mailId) {
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(6101L);
		definition.setFileName(mailId + ".eml");
		definition.setUserName("admin");
		definition.setInputStream(new ByteArrayInputStream(mailId.getBytes(StandardCharsets.UTF_8)));
		WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);
		document.setIndexValue(6111L, mailId);
		return document;
	}

	private static Object index(WfDocument document, String name) {
		return FinderFactory.getDocumentFinder().getDocument(document.getId(), 6101L).getIndexByName(name).getValue();
	}
}
