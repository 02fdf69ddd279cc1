/*
 * Drives the contract generator end to end. A document class, a template row, a process with two
 * variables and a signed-in user go in, then one GET to GeneratePdfFromRequest runs. The test
 * reads the process's stored document back from disk and expects the template filled as XML
 * elements from the process variables and the custom form values.
 */
package com.valdador.pwfl.servlet.extension.P0039.umowy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.host.WebTestSupport;
import com.valdador.pwfl.util.FinderFactory;

public class UmowyControllerGeneratePdfTest extends WebTestSupport {

	@Test
	public void storesTheContractTemplateFilledWithTheProcessAndTheFormValuesAsADocumentOfTheProcess() throws Exception {
		sql("INSERT INTO pm_docclasses (id, docClassName) VALUES (6301, 'Umowy wygenerowane');"
				+ "INSERT INTO pm_documenttemplates (id, templateName, templatePath) VALUES (6301, 'Umowa', 'templates/umowa.xml');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('P-6301', 'ax_umowy', 'ax_umowy', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('P-6301', 'nr_umowy', 'UA0000033-11');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('P-6301', 'nr_kontrahenta', 'K&S 7');");
		// The uploader recorded on the stored file is expected to be this signed-in user.
		login("umowy_anna");

		String answer = get("/custom/umowy/GeneratePdfFromRequest", "actid", "A-6301", "procid", "P-6301",
				"docclassid", "6301", "templateid", "6301", "custom", "data_rejestracji=2024-05-06#uwagi");

		assertTrue(answer, answer.contains("\"message\":\"true\""));
		List<WfDocument> documents = FinderFactory.getDocumentFinder().getDocumentsFromProcess("P-6301");
		assertEquals(1, documents.size());
		assertEquals(Long.valueOf(6301), documents.get(0).getDocumentClassId());
		assertEquals("umowy_anna", documents.get(0).getFile().getUploader());
		String content = new String(Files.readAllBytes(Paths.get(documents.get(0).getFile().getFullPath())), StandardCharsets.UTF_8);
		assertTrue(content, content.contains("<nr_umowy>UA0000033-11</nr_umowy>"));
		// The & in the process variable must come out escaped as &amp;, and nr_aneksu, which has
		// no value, stays present as an empty element.
		assertTrue(content, content.contains("<nr_kontrahenta>K&amp;S 7</nr_kontrahenta>"));
		assertTrue(content, content.contains("<data_rejestracji>2024-05-06</data_rejestracji>"));
		assertTrue(content, content.contains("<nr_aneksu></nr_aneksu>"));
	}
}
