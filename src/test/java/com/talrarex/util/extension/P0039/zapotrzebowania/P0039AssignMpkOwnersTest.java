/*
 * Drives P0039AssignMpkOwners through HostTestSupport against rows loaded into the host database,
 * then checks the process variables and comments it leaves behind. load seeds two users, three
 * pm_cust_mpk rows whose wlasciciel_id matches a user's number column, one process and its
 * variables. Each test appends its own ';'-separated line variables and its 'etap' value. The
 * three tests cover three cases: the 'TWORZENIE' stage mapping each line to an owner, a line with
 * an empty MPK stopping the run, and the 'AKCEPTACJA' stage turning decisions into line statuses.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039AssignMpkOwnersTest extends HostTestSupport {

	/**
	 * The variables string must begin with a comma, because it is spliced straight after the two
	 * fixed pairs inside one VALUES list. The owner link runs from pm_cust_mpk.wlasciciel_id to
	 * UserTable.number, not to userid.
	 */
	private void load(String processId, String variables) throws Exception {
		sql("MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('amo_anna', 'AMO-1', 'Anna', 'Nowak'), ('amo_olek', 'AMO-2', 'Olek', 'Lis');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) VALUES ('AMO1', 'Biuro', 'AMO-1'), ('AMO2', 'Hala', 'AMO-2'), ('AMO3', 'Sklep', 'AMO-1');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + processId + "', 'Animex_zapotrzebowania', 'ax_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) SELECT '" + processId + "', n, v FROM (VALUES"
				+ " ('tworzacy_zapotrzebowanie_login', 'amo_jan'), ('zapotrzebowanie_dla_login', 'amo_jan')" + variables + ") AS t(n, v);");
	}

	@Test
	public void assignsEachLineToTheOwnerOfItsMpk() throws Exception {
		load("amo_p1", ", ('etap', 'TWORZENIE'), ('t1_nr_mpk', 'AMO1;AMO2;AMO3')");

		host("app", P0039AssignMpkOwners.class.getName(), "amo_p1", "amo_p1_a");

		Map<String, Object> process = processVariables("amo_p1");
		// AMO1 and AMO3 share the owner whose number is AMO-1, so the first and third positions
		// repeat one login.
		assertEquals("amo_anna;amo_olek;amo_anna", process.get("t1_akceptujacy_login"));
		assertEquals("Anna Nowak;Olek Lis;Anna Nowak", process.get("t1_akceptujacy"));
		assertEquals("Do akceptacji;Do akceptacji;Do akceptacji", process.get("t1_status_linii"));
		// Here three lines yield two logins in assignment: the repeated owner is listed only once.
		assertEquals("amo_anna;amo_olek", process.get("assignment"));
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
	}

	@Test
	public void aLineWithoutMpkStopsTheJobWithAComment() throws Exception {
		// 'AMO1;' splits into two lines, and the second has an empty MPK.
		load("amo_p2", ", ('etap', 'TWORZENIE'), ('t1_nr_mpk', 'AMO1;')");

		try {
			host("app", P0039AssignMpkOwners.class.getName(), "amo_p2", "amo_p2_a");
			fail("the job went on without an MPK");
		} catch (Exception e) {
			// The comment text is also the assertion message, so a failure shows what the job
			// actually wrote.
			assertTrue(comments("amo_p2"), comments("amo_p2").contains("nie znaleziono numeru MPK"));
		}
	}

	@Test
	public void turnsTheOwnersDecisionsIntoLineStatuses() throws Exception {
		load("amo_p3", ", ('etap', 'AKCEPTACJA'), ('t1_akceptacja', 'Akceptuję;Do usunięcia;Odrzucam'),"
				+ " ('t1_akceptujacy_login', 'amo_anna;amo_olek;amo_anna'), ('t1_status_linii', 'Do akceptacji;Do akceptacji;Do akceptacji')");

		host("app", P0039AssignMpkOwners.class.getName(), "amo_p3", "amo_p3_a");

		Map<String, Object> process = processVariables("amo_p3");
		assertEquals("Zaakceptowana;Usunięta;Odrzucona", process.get("t1_status_linii"));
		assertEquals("TAK", process.get("czyEksportowacDoSap"));
		assertEquals("KONIEC AKCEPTACJI", process.get("dzialanie"));
	}
}
