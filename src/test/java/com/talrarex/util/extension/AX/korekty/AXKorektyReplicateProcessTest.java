/*
 * Checks that AXKorektyReplicateProcess, run on a correction-request process that lists two
 * invoice numbers, starts one new process per invoice and gives each new process its own copy of
 * the request's scanned document. The test seeds the process definition, the source process and
 * its variables, then attaches a scan through the document service. It runs the class against that
 * process and finds each new process by its invoice index.
 */
package com.talrarex.util.extension.AX.korekty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

public class AXKorektyReplicateProcessTest extends HostTestSupport {

	private static final String CREATED = "(SELECT ProcessId FROM ProcessVariables WHERE Name = 'zo_numer_zadania' AND VarValue = 'ZK-64')";

	@Test
	public void startsOneCorrectionProcessPerInvoiceWithACopyOfTheTaskDocuments() throws Exception {
		// The value 'F/1;F/2' is a semicolon-separated list of two invoices, which is why two new
		// processes are looked for below.
		sql("DROP TABLE IF EXISTS pm_idx0006401;"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6401, 'Żądania Korekty');"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6402, 'Skany zadan korekty');"
				+ "MERGE INTO ProcessDefinitions (PackageId, ProcessDefinitionId, Name) KEY (ProcessDefinitionId)"
				+ " VALUES ('ax_zadania_korekty', 'ax_zadkor', 'Zadanie korekty');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('P-6401', 'ax_zadania_korekty', 'ax_zadkor', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('P-6401', 'zo_numer_zadania', 'ZK-64');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('P-6401', 'zo_numer_faktury', 'F/1;F/2');");
		// The scan is filed under class 6402 on the source process, while each copy is expected
		// under class 6401; the file name, description and uploader must carry over unchanged.
		DocumentDefinition scan = new DocumentDefinition();
		scan.setDocumentClassId(6402L);
		scan.setFileName("skan.pdf");
		scan.setDescription("Skan zadania");
		scan.setUserName("zk_jan");
		scan.setProcessId("P-6401");
		scan.setInputStream(new ByteArrayInputStream("%PDF zadanie 64".getBytes(StandardCharsets.UTF_8)));
		// The original's path is kept so the loop can prove that each copy is a separate file and
		// not a second reference to the same one.
		WfFile original = ServiceFactory.getDocumentService().addDocument(scan).getFile();

		host("app", AXKorektyReplicateProcess.class.getName(), "P-6401", "A-6401");

		// Each invoice must match exactly one process of definition ax_zadkor through its
		// zo_numer_faktury index; a count of 0 or 2 fails with the invoice number as the message.
		for (String invoice : new String[] { "F/1", "F/2" }) {
			List<String> created = FinderFactory.getProcessFinder().findProcessIdsByIndexes("ax_zadkor",
					Collections.<String, Object> singletonMap("zo_numer_faktury", invoice));
			assertEquals(invoice, 1, created.size());
			assertEquals("ZK-64", processVariables(created.get(0)).get("zo_numer_zadania"));
			List<WfDocument> documents = FinderFactory.getDocumentFinder().getDocumentsFromProcess(created.get(0));
			assertEquals(1, documents.size());
			WfFile copy = documents.get(0).getFile();
			assertEquals(Long.valueOf(6401), documents.get(0).getDocumentClassId());
			assertEquals("skan.pdf", copy.getFileName());
			assertEquals("Skan zadania", copy.getDescription());
			assertEquals("zk_jan", copy.getUploader());
			// The paths must differ while the bytes equal the seeded content, so each copy is a
			// distinct file that holds the same data.
			assertNotEquals(original.getFullPath(), copy.getFullPath());
			assertEquals("%PDF zadanie 64", new String(Files.readAllBytes(Paths.get(copy.getFullPath())), StandardCharsets.UTF_8));
		}
	}
}
