/*
 * Checks that P0039DataChooserKonsultujacy matches the search text against an employee's name and
 * against the top unit above the unit of their position, and that it reports that top unit on each
 * row. The units form a tree through the third pm_orgunits column: KON_ZAK hangs under KON_WR,
 * while KON_KR is a root. The unit therefore found for the first user is KON_WR, two levels up
 * from the position's unit.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039DataChooserKonsultujacyTest extends HostTestSupport {

	@Test
	public void findsEmployeesByNameOrByTheirTopUnit() throws Exception {
		sql("MERGE INTO GroupTable (groupid) KEY (groupid) VALUES ('Pracownik');"
				+ "INSERT INTO pm_orgunits VALUES ('KON_WR', 'Zakład Wrocław', NULL);"
				+ "INSERT INTO pm_orgunits VALUES ('KON_ZAK', 'Dział zakupów', 'KON_WR');"
				+ "INSERT INTO pm_orgunits VALUES ('KON_KR', 'Zakład Kraków', NULL);"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('kon_adam', 'Adam', 'Wrona');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('kon_celina', 'Celina', 'Mróz');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('kon_damian', 'Damian', 'Wrocławski');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Referent', 'kon_adam', 'KON_ZAK');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Kierownik', 'kon_celina', 'KON_KR');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Specjalista', 'kon_damian', 'KON_KR');"
				+ "INSERT INTO UserGroupTable VALUES ('kon_adam', 'Pracownik');"
				+ "INSERT INTO UserGroupTable VALUES ('kon_celina', 'Pracownik');"
				+ "INSERT INTO UserGroupTable VALUES ('kon_damian', 'Pracownik');");

		// 'WROC' matches the top unit name of the first user and the last name of the third, but
		// nothing of the second. Neither value contains upper-case 'WROC', so the match has to
		// ignore case.
		String out = host("chooser", P0039DataChooserKonsultujacy.class.getName(), "0", "10", "konsultujacy=WROC");

		// Adam by the unit above his department, Damian by his name; Celina neither
		assertTrue(out, out.contains("jednostka=Zakład Wrocław") && out.contains("dane=Adam Wrona"));
		assertTrue(out, out.contains("jednostka=Zakład Kraków") && out.contains("login=kon_damian"));
		assertTrue(out, !out.contains("kon_celina"));
		assertTrue(out, out.endsWith("size=2\n"));
		// Three lines: two rows and the size line.
		assertEquals(out, 3, out.split("\n").length);
	}
}
