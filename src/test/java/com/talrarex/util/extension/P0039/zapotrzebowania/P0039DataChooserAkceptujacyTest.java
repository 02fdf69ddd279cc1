/*
 * Runs P0039DataChooserAkceptujacy as a chooser over one page and checks which users it lists.
 * Users in 'Przełożony' or 'Właściciele MPK' are expected to appear, and the user only in
 * 'Magazyn' is not. The user who belongs to two groups must appear just once.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039DataChooserAkceptujacyTest extends HostTestSupport {

	@Test
	public void listsTheMembersOfTheAcceptingGroupsOnce() throws Exception {
		sql("INSERT INTO UserTable (userid, firstname, lastname) VALUES ('akc_anna', 'Anna', 'Nowak');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('akc_jan', 'Jan', 'Kowal');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('akc_olga', 'Olga', 'Lis');"
				+ "INSERT INTO UserGroupTable VALUES ('akc_anna', 'Pracownik');"
				+ "INSERT INTO UserGroupTable VALUES ('akc_anna', 'Przełożony');"
				+ "INSERT INTO UserGroupTable VALUES ('akc_jan', 'Właściciele MPK');"
				+ "INSERT INTO UserGroupTable VALUES ('akc_olga', 'Magazyn');");

		String out = host("chooser", P0039DataChooserAkceptujacy.class.getName(), "0", "10",
				"GetDataChooserContentServlet_parameter_query=x");

		assertTrue(out, out.contains("dane=Anna Nowak") && out.contains("login=akc_anna"));
		assertTrue(out, out.contains("dane=Jan Kowal"));
		assertTrue(out, !out.contains("akc_olga"));
		assertTrue(out, out.endsWith("size=2\n"));
		// Two rows plus the size line give three lines; listing a user twice would make four.
		assertEquals(out, 3, out.split("\n").length);
	}
}
