/*
 * Checks DataChooserZaklad: plants come from the department rows, so ZK1 and ZK2 match 'zk'
 * regardless of case and WR1 does not. ZK1 shows its name from pm_cust_zaklady; ZK2 has no such
 * row but is still listed.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserZakladTest extends HostTestSupport {

	@Test
	public void findsThePlantsWhoseSymbolHoldsTheTypedText() throws Exception {
		sql("INSERT INTO pm_cust_zaklady VALUES ('ZK1', 'Zaklad Krakow');"
				+ "INSERT INTO pm_cust_zaklad_dzial_agri VALUES ('D10', 'ZK1');"
				+ "INSERT INTO pm_cust_zaklad_dzial_agri VALUES ('D20', 'ZK2');"
				+ "INSERT INTO pm_cust_zaklad_dzial_agri VALUES ('D30', 'WR1');");

		String out = host("chooser", DataChooserZaklad.class.getName(), "0", "10",
				"GetDataChooserContentServlet_parameter_query=zk");

		assertTrue(out, out.contains("zaklad_nazwa=Zaklad Krakow"));
		assertTrue(out, out.contains("dzial=D20"));
		assertTrue(out, !out.contains("D30"));
		assertTrue(out, out.endsWith("size=2\n"));
		// Two rows and the size line.
		assertEquals(out, 3, out.split("\n").length);
	}
}
