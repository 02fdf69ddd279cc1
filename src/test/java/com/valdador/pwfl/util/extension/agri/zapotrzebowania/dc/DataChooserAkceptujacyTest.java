/*
 * Checks that DataChooserAkceptujacy lists only members of the accepting groups and pages them. Of
 * the three seeded users only agakc_ewa and agakc_piotr count; agakc_rafal, in group Agri, does
 * not.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserAkceptujacyTest extends HostTestSupport {

	@Test
	public void pagesTheMembersOfTheAcceptingGroups() throws Exception {
		sql("INSERT INTO UserTable (userid, firstname, lastname) VALUES ('agakc_ewa', 'Ewa', 'Zych');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('agakc_piotr', 'Piotr', 'Baran');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('agakc_rafal', 'Rafał', 'Mak');"
				+ "INSERT INTO UserGroupTable VALUES ('agakc_ewa', 'Pracownicy gotówka');"
				+ "INSERT INTO UserGroupTable VALUES ('agakc_piotr', 'Składający zapotrzebowanie');"
				+ "INSERT INTO UserGroupTable VALUES ('agakc_rafal', 'Agri');");

		// Starting at row 1 skips agakc_ewa, the first by login.
		String out = host("chooser", DataChooserAkceptujacy.class.getName(), "1", "10");

		// the second (ordered by login) of the two members of the accepting groups
		assertTrue(out, out.contains("login=agakc_piotr") && out.contains("dane=Piotr Baran"));
		// size counts all matches, not only the rows of this page.
		assertTrue(out, out.endsWith("size=2\n"));
		assertEquals(out, 2, out.split("\n").length);
	}
}
