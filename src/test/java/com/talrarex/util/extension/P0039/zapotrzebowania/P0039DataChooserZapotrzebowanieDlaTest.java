package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039DataChooserZapotrzebowanieDlaTest extends HostTestSupport {

	@Test
	public void aUserWithTheRoleForOthersChoosesAmongTheUsersOfTheQuery() throws Exception {
		sql("INSERT INTO UserTable (userid, number, firstname, lastname) VALUES ('zdl_boss', '100', 'Jan', 'Szef');"
				+ "INSERT INTO UserTable (userid, number, firstname, lastname) VALUES ('zdl_ewa', '101', 'Ewa', 'Lis');"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid) VALUES ('Animex_zapotrzebowania', 'ax_zapot', 'zapZapotrzebowujacyDlaInnych');"
				+ "INSERT INTO pm_positions (name, userid) VALUES ('Kierownik', 'zdl_boss');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r"
				+ " WHERE p.userid = 'zdl_boss' AND r.roleid = 'zapZapotrzebowujacyDlaInnych';"
				+ "INSERT INTO pm_cust_query VALUES ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'N', 'SELECT userid, lastname + '' '' + firstname AS username,"
				+ " number FROM UserTable WHERE userid LIKE ''zdl_%'' ORDER BY userid');"
				+ "INSERT INTO pm_cust_columns VALUES ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'userid', 'STRING');"
				+ "INSERT INTO pm_cust_columns VALUES ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'username', 'STRING');"
				+ "INSERT INTO pm_cust_columns VALUES ('UZYTKOWNIK_ZAPOTRZEBOWANIE', 'number', 'STRING');");

		String out = host("chooser", P0039DataChooserZapotrzebowanieDla.class.getName(), "0", "10",
				"tworzacy_zapotrzebowanie_login=zdl_boss", "zapotrzebowanie_dla=ewa");

		// the typed name picks Ewa out of the query's users; the size counts all of them
		assertTrue(out, out.contains("userid=zdl_ewa") && out.contains("username=Ewa Lis") && out.contains("number=101"));
		assertTrue(out, out.endsWith("size=2\n"));
		assertEquals(out, 2, out.split("\n").length);
	}
}
