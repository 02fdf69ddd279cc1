/*
 * Tests P0039PreprocessData, the automatic job that starts a purchase request from its creator's
 * login. It fills in the creator's full name, sets the creator as the person the request is for,
 * and gives the request a number. The number is a unit letter, five digits and the current year.
 * An unknown login must make the job throw and leave an error comment, with no number written.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039PreprocessDataTest extends HostTestSupport {

	private void load(String processId, String creator) throws Exception {
		// The user's position sits in pdz_dzial, two levels below pdz_jedn. Only pdz_jedn's name
		// matches the pm_cust_jednostki row, so the expected letter Q can come only from that
		// ancestor unit.
		sql("MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('pdz_jan', 'Jan', 'Kowal');"
				+ "INSERT INTO pm_orgunits VALUES ('pdz_jedn', 'Jednostka PDZ', NULL), ('pdz_zaklad', 'Zaklad PDZ', 'pdz_jedn'), ('pdz_dzial', 'Dzial PDZ', 'pdz_zaklad');"
				+ "INSERT INTO pm_cust_jednostki VALUES ('PDZ', 'Q', 'Jednostka PDZ');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Referent', 'pdz_jan', 'pdz_dzial');"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid, name) VALUES ('Animex_zapotrzebowania', 'ax_zapot', 'zapZapotrzebowujacy', 'pdz_rola');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r WHERE p.userid = 'pdz_jan' AND r.name = 'pdz_rola';"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + processId + "', 'Animex_zapotrzebowania', 'ax_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + processId + "', 'tworzacy_zapotrzebowanie_login', '" + creator + "');");
	}

	@Test
	public void numbersTheRequestByTheCreatorsUnitAndYear() throws Exception {
		load("pdz_p1", "pdz_jan");

		host("app", P0039PreprocessData.class.getName(), "pdz_p1", "pdz_p1_a");

		Map<String, Object> process = processVariables("pdz_p1");
		assertEquals("Jan Kowal", process.get("tworzacy_zapotrzebowanie"));
		assertEquals("pdz_jan", process.get("zapotrzebowanie_dla_login"));
		assertEquals("Jan Kowal", process.get("zapotrzebowanie_dla"));
		String numer = (String) process.get("numer_zapotrzebowania");
		// The year is read at assert time. The pattern covers the letter, five digits and the
		// four-digit year.
		assertTrue(numer, numer.matches("Q\\d{5}-" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())));
		// A successful run writes no comment at all.
		assertEquals("", comments("pdz_p1"));
	}

	@Test
	public void anUnknownCreatorStopsTheJobAndLeavesTheRequestUnnumberedWithAComment() throws Exception {
		// pdz_nikt has no UserTable row.
		load("pdz_p2", "pdz_nikt");

		try {
			host("app", P0039PreprocessData.class.getName(), "pdz_p2", "pdz_p2_a");
			// fail throws an AssertionError, which is an Error and not an Exception. The catch
			// below therefore does not swallow it, and the test fails if host returns normally.
			fail("the job went on without a request number");
		} catch (Exception e) {
		}
		// After the failure, no partial number is left behind.
		assertNull(processVariables("pdz_p2").get("numer_zapotrzebowania"));
		String comments = comments("pdz_p2");
		assertTrue(comments, comments.startsWith("Podczas wykonywania zadania automatycznego wystąpił błąd."));
	}
}
