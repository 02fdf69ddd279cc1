/*
 * Tests the Agri PreprocessData job, which starts a request from its creator's login. It fills in
 * the creator's name, sets who the request is for, and numbers the request. A creator holding the
 * requester role in a unit with a letter code gets that letter before five digits and the year. A
 * creator without role or unit gets a plain number and no requested-for value. An unknown login
 * makes the job throw and leave an error comment.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Year;
import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class PreprocessDataTest extends HostTestSupport {

	/** A new request created by the user; the user works in a department of the plant 'Zakład Pdq'. */
	private void request(String id, String user) throws Exception {
		// Only pdq_jan has a position, in Dział Pdq under Zakład Pdq, together with a role of
		// agri_zapot. Ewa exists as a user but has neither. The plant's letter code Q is keyed by
		// the plant's full name.
		sql("MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('pdq_jan', 'Jan', 'Kowal');"
				+ "MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('pdq_ewa', 'Ewa', 'Nowak');"
				+ "INSERT INTO pm_orgunits VALUES ('PDQ_Z', 'Zakład Pdq', NULL), ('PDQ_D', 'Dział Pdq', 'PDQ_Z');"
				+ "INSERT INTO pm_cust_jednostki (kod, kod_litera, pelna_nazwa) VALUES ('PDQ', 'Q', 'Zakład Pdq');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Mechanik', 'pdq_jan', 'PDQ_D');"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid, name) VALUES ('Agri_zapotrzebowania', 'agri_zapot', 'zapZapotrzebowujacy', 'PDQ');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r WHERE p.userid = 'pdq_jan' AND r.name = 'PDQ';"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + id + "', 'Agri_zapotrzebowania', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + id + "_a', '" + id + "', 'przygotowanie', 'Przygotowanie', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', 'tworzacy_zapotrzebowanie_login', '" + user + "');");
	}

	@Test
	public void numbersTheRequestAfterThePlantOfItsRequesterWhoRequestsForHimself() throws Exception {
		request("pdq_p1", "pdq_jan");

		host("app", PreprocessData.class.getName(), "pdq_p1", "pdq_p1_a");

		Map<String, Object> process = processVariables("pdq_p1");
		assertEquals("Jan Kowal", process.get("tworzacy_zapotrzebowanie"));
		assertEquals("pdq_jan", process.get("zapotrzebowanie_dla_login"));
		assertEquals("Jan Kowal", process.get("zapotrzebowanie_dla"));
		String numer = (String) process.get("numer_zapotrzebowania");
		// Year.now() prints the four-digit year, the same form the number ends with.
		assertTrue(numer, numer.matches("Q\\d{5}-" + Year.now()));
	}

	@Test
	public void aCreatorWithoutTheRequesterRoleAndUnitGetsAPlainNumberAndNoRequestedFor() throws Exception {
		request("pdq_p2", "pdq_ewa");

		host("app", PreprocessData.class.getName(), "pdq_p2", "pdq_p2_a");

		Map<String, Object> process = processVariables("pdq_p2");
		assertEquals("Ewa Nowak", process.get("tworzacy_zapotrzebowanie"));
		// Without the role and unit, no requested-for login is set at all.
		assertNull(process.get("zapotrzebowanie_dla_login"));
		String numer = (String) process.get("numer_zapotrzebowania");
		// The number has no letter prefix, only five digits and the year.
		assertTrue(numer, numer.matches("\\d{5}-" + Year.now()));
	}

	@Test
	public void anUnknownCreatorStopsTheJobWithAComment() throws Exception {
		request("pdq_p3", "pdq_nikt");

		try {
			host("app", PreprocessData.class.getName(), "pdq_p3", "pdq_p3_a");
			// The AssertionError from fail is not an Exception, so it escapes the catch and fails
			// the test if host returns normally.
			fail("the job went on without a request number");
		} catch (Exception e) {
			// The comment is checked only once the job has thrown.
			assertTrue(comments("pdq_p3"), comments("pdq_p3").startsWith("Podczas wykonywania zadania automatycznego wystąpił błąd."));
		}
	}
}
