/*
 * Checks DataChooserIndeks with query 'olej' and plant ZK1: only M100 matches, as M200's name
 * lacks the text and M300 belongs to ZK2; the lower-case query still matches 'Olej'.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserIndeksTest extends HostTestSupport {

	@Test
	public void findsThePlantsMaterialsByNumberOrName() throws Exception {
		sql("INSERT INTO pm_cust_materialy VALUES ('M100', 'Olej napedowy', 'L', 'ZK1');"
				+ "INSERT INTO pm_cust_materialy VALUES ('M200', 'Smar', 'KG', 'ZK1');"
				+ "INSERT INTO pm_cust_materialy VALUES ('M300', 'Olej silnikowy', 'L', 'ZK2');");

		String out = host("chooser", DataChooserIndeks.class.getName(), "0", "10",
				"GetDataChooserContentServlet_parameter_query=olej", "zaklad=ZK1");

		// The row carries the material's unit.
		assertTrue(out, out.contains("nr_materialu=M100") && out.contains("jednostka=L"));
		assertTrue(out, !out.contains("M200") && !out.contains("M300") && out.endsWith("size=1\n"));
	}
}
