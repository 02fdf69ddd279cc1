/*
 * Checks DataChooserZapotrzebowanieDla for a creator whose position holds the zapZapotrzebowujacy
 * role and who typed nothing in zapotrzebowanie_dla: the list is just the creator, with first and
 * last name as username.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserZapotrzebowanieDlaTest extends HostTestSupport {

	@Test
	public void aUserWithoutTheRoleForOthersGetsOnlyThemself() throws Exception {
		sql("INSERT INTO UserTable (userid, firstname, lastname) VALUES ('zdlag_ola', 'Ola', 'Kos');"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid) VALUES ('Agri_zapotrzebowania', 'agri_zapot', 'zapZapotrzebowujacy');"
				+ "INSERT INTO pm_positions (name, userid) VALUES ('Referent', 'zdlag_ola');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r"
				+ " WHERE p.userid = 'zdlag_ola' AND r.packageid = 'Agri_zapotrzebowania';");

		String out = host("chooser", DataChooserZapotrzebowanieDla.class.getName(), "0", "10",
				"tworzacy_zapotrzebowanie_login=zdlag_ola", "zapotrzebowanie_dla=");

		assertEquals("{userid=zdlag_ola, username=Ola Kos}\nsize=1\n", out);
	}
}
