/*
 * Tests the /custom/umowy endpoints of the contract form. Each test calls get() with a path and
 * name/value pairs and compares the raw JSON text exactly, so key order and quoting matter. Tests
 * that need data seed it first with sql().
 */
package com.valdador.pwfl.servlet.extension.P0039.umowy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;
import com.valdador.pwfl.util.ServiceFactory;

/** /custom/umowy/...: the contract form's calls (GeneratePdfFromRequest has its own test). */
public class UmowyControllerTest extends WebTestSupport {

	/**
	 * Two document classes, 6501 and 6502. The index table whose name carries 6501 holds document
	 * 1, linked to process uc_p1 and activity uc_p1_a, and class 6502 has no documents. The table
	 * is dropped first so that CREATE succeeds even when it already exists.
	 */
	private static final String CLASSES = "DROP TABLE IF EXISTS pm_idx0006501;"
			+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (6501, 'Umowy skan UC'), (6502, 'Umowy inne UC');"
			+ "CREATE TABLE pm_idx0006501 (id BIGINT IDENTITY PRIMARY KEY, fileid BIGINT); INSERT INTO pm_idx0006501 (id) VALUES (1);"
			+ "INSERT INTO pm_docs_processes (docId, docclassId, processId, activityId) VALUES (1, 6501, 'uc_p1', 'uc_p1_a');";

	@Test
	public void getDocClassIdAnswersTheIdOfTheClassNamedOrFalse() throws Exception {
		sql(CLASSES);

		// The id comes back as a JSON string, and an unknown class name gives the string "false",
		// not a boolean.
		assertEquals("{\"result\":\"6501\"}", get("/custom/umowy/GetDocClassId", "docClassName", "Umowy skan UC"));
		assertEquals("{\"result\":\"false\"}", get("/custom/umowy/GetDocClassId", "docClassName", "Brak takiej klasy UC"));
	}

	@Test
	public void checkAndAddDocumentTellsWhetherTheProcessHasADocumentOfTheClass() throws Exception {
		sql(CLASSES);

		// TAK when the process has a document of the named class, NIE for 6502, which has none.
		assertEquals("{\"message\":\"TAK\"}", get("/custom/umowy/CheckAndAddDocument", "procid", "uc_p1",
				"activityId", "uc_p1_a", "docClass", "Umowy skan UC"));
		assertEquals("{\"message\":\"NIE\"}", get("/custom/umowy/CheckAndAddDocument", "procid", "uc_p1",
				"activityId", "uc_p1_a", "docClass", "Umowy inne UC"));
	}

	@Test
	public void checkDuplicatesFindsAnotherContractOfTheSameNumberAndSupplier() throws Exception {
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('uc_p2', 'ax_umowy', 'ax_umowy', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('uc_p2', 'nr_umowy', 'UC/17'),"
				+ " ('uc_p2', 'nr_aneksu', '2'), ('uc_p2', 'nr_kontrahenta', 'K-UC'), ('uc_p2', 'typ_umowy', 'Aneks');");

		// Another process, uc_p3, asks about the same number, supplier, type and annex as uc_p2,
		// so one duplicate is found.
		assertEquals("{\"ilosc\":1}", get("/custom/umowy/CheckDuplicates", "processId", "uc_p3", "numerUmowy", "UC/17",
				"numerDostawcy", "K-UC", "typUmowy", "Aneks", "numerAneksu", "2"));
		// Only the annex number differs, and no duplicate is found, so the annex is part of the
		// match.
		assertEquals("{\"ilosc\":0}", get("/custom/umowy/CheckDuplicates", "processId", "uc_p3", "numerUmowy", "UC/17",
				"numerDostawcy", "K-UC", "typUmowy", "Aneks", "numerAneksu", "3"));
		// The asking process is uc_p2 itself. It does not count as its own duplicate.
		assertEquals("{\"ilosc\":0}", get("/custom/umowy/CheckDuplicates", "processId", "uc_p2", "numerUmowy", "UC/17",
				"numerDostawcy", "K-UC", "typUmowy", "Aneks", "numerAneksu", "2"));
	}

	@Test
	public void setContractNumberGivesTheNextNumberOfTheBusinessUnitsSeries() throws Exception {
		// Two calls for the same business unit must draw consecutive numbers.
		String first = get("/custom/umowy/SetContractNumber", "jednostkaGospodarcza", "2000");
		String next = get("/custom/umowy/SetContractNumber", "jednostkaGospodarcza", "2000");

		String yy = String.valueOf(LocalDate.now().getYear()).substring(2);
		// The number is UB0, six digits, a dash and the two-digit year.
		assertTrue(first, first.matches("\\{\"message\":\"UB0\\d{6}-" + yy + "\"\\}"));
		// The prefix {"message":" has 12 characters and UB0 has 3, so characters 15 to 20 are the
		// six-digit counter. The second counter must be the first plus one.
		assertEquals(Integer.parseInt(first.substring(15, 21)) + 1, Integer.parseInt(next.substring(15, 21)));
		// Business unit 1000 uses the UA series, so each unit has its own prefix.
		assertTrue(get("/custom/umowy/SetContractNumber", "jednostkaGospodarcza", "1000").startsWith("{\"message\":\"UA0"));
	}

	@Test
	public void setValueInActivityWritesTheVariableToTheActivity() throws Exception {
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('uc_p4', 'ax_umowy', 'ax_umowy', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('uc_p4_a', 'uc_p4', 'rejestracja', '1000001');");

		// The response echoes nr_umowy. Here sParamName and sDestination are both nr_umowy, so the
		// test does not show which of the two is echoed.
		assertEquals("{\"nr_umowy\":\"nr_umowy\"}", get("/custom/umowy/SetValueInActivity", "sActivity", "uc_p4_a",
				"sProcess", "uc_p4", "sParamName", "nr_umowy", "sParamValue", "UA0000051-26", "sDestination", "nr_umowy"));

		// The value is stored in the context of activity uc_p4_a, not in the process variables.
		assertEquals("UA0000051-26", ServiceFactory.getActivityService().getActivityContext("uc_p4", "uc_p4_a").get("nr_umowy"));
	}
}
