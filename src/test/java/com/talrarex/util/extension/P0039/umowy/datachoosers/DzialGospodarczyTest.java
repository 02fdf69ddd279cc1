/*
 * Runs the DzialGospodarczy chooser with the --key option id_jednostki=jednostki, which names the
 * jednostki field holding the list JG1;JG3.
 */
package com.talrarex.util.extension.P0039.umowy.datachoosers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DzialGospodarczyTest extends HostTestSupport {

	@Test
	public void findsTheUnitsOfTheListInTheFieldTheKeyNames() throws Exception {
		// The columns are positional: unit symbol, unit description, plant code and plant
		// description. JG2 is seeded to show that units outside the list are left out.
		sql("INSERT INTO pm_cust_jednZakUmowy VALUES ('JG1', 'Jednostka 1', 'ZK1', 'Zaklad 1');"
				+ "INSERT INTO pm_cust_jednZakUmowy VALUES ('JG2', 'Jednostka 2', 'ZK2', 'Zaklad 2');"
				+ "INSERT INTO pm_cust_jednZakUmowy VALUES ('JG3', 'Jednostka 3', 'ZK3', 'Zaklad 3');");

		String out = host("chooser", DzialGospodarczy.class.getName(), "0", "10", "jednostki=JG1;JG3",
				"--key", "id_jednostki=jednostki");

		assertTrue(out, out.contains("zaklad_opis=Zaklad 1") && out.contains("jednostka_symbol=JG3"));
		assertTrue(out, !out.contains("JG2") && out.endsWith("size=2\n"));
	}
}
