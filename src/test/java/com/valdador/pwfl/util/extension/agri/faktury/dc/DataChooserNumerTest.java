/*
 * Checks that DataChooserNumer offers the cost centres of the departments mapped to the given
 * plant whose name holds the typed text, ignoring case. It also checks that nothing is offered for
 * decree type Z, Zapas, even with an empty query.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserNumerTest extends HostTestSupport {

	@Test
	public void offersTheCostCentresOfThePlantMatchingTheTypedText() throws Exception {
		// Departments DCN_D1 and DCN_D2 map to plants dcn_Z1 and dcn_Z2. DCN300 also holds
		// "Uprawa" but lies in DCN_D2, and Chlewnia lacks the text, so only DCN100 matches upraWA.
		sql("INSERT INTO pm_cust_zaklad_dzial_agri VALUES ('DCN_D1', 'dcn_Z1'), ('DCN_D2', 'dcn_Z2');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, dzial_gosp) VALUES ('DCN100', 'Uprawa pszenicy', 'DCN_D1'),"
				+ " ('DCN200', 'Chlewnia', 'DCN_D1'), ('DCN300', 'Uprawa rzepaku', 'DCN_D2');");

		String out = host("chooser", DataChooserNumer.class.getName(), "0", "10", "GetDataChooserContentServlet_parameter_query=upraWA",
				"t2_typ_dekretacji=3", "t2_grupa_dekretacji=MPK", "dzial_gospodarczy=dcn_Z1");

		assertTrue(out, out.contains("numer=DCN100") && out.contains("oznaczenie=Uprawa pszenicy"));
		assertTrue(out, out.endsWith("size=1\n"));
		assertEquals("size=0\n", host("chooser", DataChooserNumer.class.getName(), "0", "10",
				"GetDataChooserContentServlet_parameter_query=", "t2_typ_dekretacji=Z", "t2_grupa_dekretacji=Zapas", "dzial_gospodarczy=dcn_Z1"));
	}
}
