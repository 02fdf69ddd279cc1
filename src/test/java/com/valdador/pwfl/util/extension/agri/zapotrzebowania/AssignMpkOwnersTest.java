/*
 * Tests AssignMpkOwners on a purchase request. At stage TWORZENIE each line goes to the owner of
 * its cost centre or project element, and a line with no decree group stops the job with an error
 * comment. At stage AKCEPTACJA the line decisions become statuses, and only undecided lines stay
 * assigned. The request helper seeds users, two master data rows and the process, then appends any
 * extra variables.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

public class AssignMpkOwnersTest extends HostTestSupport {

	/**
	 * A request by amo_jan at the given stage, with a line on cost centre AMO-MPK1 (owned by Marek) and one on
	 * the project element AMO-PSP1 (its Pyramid user is Piotr); more variables as given (name, value, ...).
	 */
	private void request(String id, String etap, String grupy, String... vars) throws Exception {
		// Extra variables come in name-value pairs, each turned into one more ProcessVariables
		// tuple. For example, t1_akceptacja with Odrzucam;;Akceptuję adds ", ('amo_p3',
		// 't1_akceptacja', 'Odrzucam;;Akceptuję')". An odd count reads past the array's end at
		// vars[i + 1] and throws.
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < vars.length; i += 2) {
			values.append(", ('" + id + "', '" + vars[i] + "', '" + vars[i + 1] + "')");
		}
		// The cost centre names its owner by user number AMO-2, which is Marek's. The project
		// element names Pyramid user AMO_Piotr, whose expected login is exampledomain/amo_piotr.
		// The lines use AMO-MPK1 and AMO-PSP1 in that order, with their groups taken from grupy.
		sql("MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('amo_jan', 'AMO-1', 'Jan', 'Kowal');"
				+ "MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('amo_marek', 'AMO-2', 'Marek', 'Wiśniewski');"
				+ "MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('exampledomain/amo_piotr', 'Piotr', 'Zieliński');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) VALUES ('AMO-MPK1', 'Warsztat', 'AMO-2');"
				+ "INSERT INTO pm_cust_psp (el_psp, pyramid_usrnam) VALUES ('AMO-PSP1', 'AMO_Piotr');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + id + "', 'Agri_zapotrzebowania', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + id + "_a', '" + id + "', 'przypisanie', 'Przypisanie akceptujących', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', 'etap', '" + etap + "'),"
				+ " ('" + id + "', 'tworzacy_zapotrzebowanie_login', 'amo_jan'), ('" + id + "', 'zapotrzebowanie_dla_login', 'amo_jan'),"
				+ " ('" + id + "', 't1_opis_pozycji', 'Rękawice;Smar'), ('" + id + "', 't1_ilosc', '2;5'),"
				+ " ('" + id + "', 't1_grupa_dekretacji', '" + grupy + "'), ('" + id + "', 't1_numer', 'AMO-MPK1;AMO-PSP1')" + values + ";");
	}

	@Test
	public void assignsEachLineToTheOwnerOfItsCostCentreOrProjectElement() throws Exception {
		request("amo_p1", "TWORZENIE", "MPK;Element PSP");

		host("app", AssignMpkOwners.class.getName(), "amo_p1", "amo_p1_a");

		Map<String, Object> process = processVariables("amo_p1");
		// Approver logins and names, statuses and assignment are all joined per line with ";", and
		// dzialanie asks for another acceptance round.
		assertEquals("amo_marek;exampledomain/amo_piotr", process.get("t1_akceptujacy_login"));
		assertEquals("Marek Wiśniewski;Piotr Zieliński", process.get("t1_akceptujacy"));
		assertEquals("Do akceptacji;Do akceptacji", process.get("t1_status_linii"));
		assertEquals("amo_marek;exampledomain/amo_piotr", process.get("assignment"));
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
	}

	@Test
	public void aLineWithoutItsGroupStopsTheJobWithAComment() throws Exception {
		// The second line's group is empty.
		request("amo_p2", "TWORZENIE", "MPK;");

		// fail throws an AssertionError, which catch (Exception) does not catch, so a run without
		// an error still fails the test.
		try {
			host("app", AssignMpkOwners.class.getName(), "amo_p2", "amo_p2_a");
			fail("the job goes on without the group of a line");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("brakuje grupy dekretacji"));
		}
		// The job writes its error to the activity comments as a fixed first line followed by the
		// message.
		String comment = (String) EngineDatabase.queryOne("SELECT activity_comment FROM pm_activitycomments WHERE processId = 'amo_p2'")
				.get("ACTIVITY_COMMENT");
		assertEquals("Podczas wykonywania zadania automatycznego wystąpił błąd.\n"
				+ "W przynajmniej jednym wierszu tabeli kosztow brakuje grupy dekretacji", comment);
	}

	@Test
	public void acceptanceDecisionsGiveTheLineStatusesAndTheOpenLinesGoBackToTheirOwner() throws Exception {
		// There are three lines: the first rejected, the second undecided and the third accepted.
		// The second belongs to the project element's user.
		request("amo_p3", "AKCEPTACJA", "MPK;Element PSP;MPK", "t1_akceptacja", "Odrzucam;;Akceptuję",
				"t1_akceptujacy_login", "amo_marek;exampledomain/amo_piotr;amo_marek",
				"t1_status_linii", "Do akceptacji;Do akceptacji;Do akceptacji");

		host("app", AssignMpkOwners.class.getName(), "amo_p3", "amo_p3_a");

		Map<String, Object> process = processVariables("amo_p3");
		assertEquals("Odrzucona;Do akceptacji;Zaakceptowana", process.get("t1_status_linii"));
		// Only the undecided line's approver remains in assignment.
		assertEquals("exampledomain/amo_piotr", process.get("assignment"));
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
	}
}
