/*
 * Checks which decree types DataChooserTypDekretacji offers. For an unknown employee number it
 * offers types 3 and P but neither Z nor F. For a number that belongs to a contractor of group
 * A550 it offers only type 3.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserTypDekretacjiTest extends HostTestSupport {

	/**
	 * The third column holds Agri, Y, Y and N. The expected rows show 3 and P offered, Z left out
	 * although it is Y, and F left out.
	 */
	private static final String TYPES = "INSERT INTO pm_cust_typ_dekretacji VALUES ('3', 'Koszty MPK', 'Agri'), ('Z', 'Zapas', 'Y'), ('P', 'Element PSP', 'Y'), ('F', 'Zlecenie CO', 'N');";

	@Test
	public void offersTheAgriTypesButStock() throws Exception {
		sql(TYPES);

		String out = host("chooser", DataChooserTypDekretacji.class.getName(), "0", "10", "nr_pracownika_sap=dtd_none");

		assertTrue(out, out.contains("typ_dekretacja=3") && out.contains("typ_dekretacja=P") && out.contains("grupa_dekretacja=Element PSP"));
		assertTrue(out, out.endsWith("size=2\n"));
	}

	@Test
	public void offersAFarmerOnlyTheCostCentreType() throws Exception {
		sql(TYPES + "INSERT INTO pm_idx_agri_fakt (processId, nr_pracownika_sap, dokonujacy_zakupu_gotowkowego) VALUES ('dtd_p1', 'DTD900', 'Jan Rolnik');"
				+ "INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, grupa_kont, nazwa) VALUES ('DTD900', 'A550', 'Jan Rolnik');");

		String out = host("chooser", DataChooserTypDekretacji.class.getName(), "0", "10", "nr_pracownika_sap=DTD900");

		// Two lines mean one row plus the closing size line.
		assertEquals(2, out.split("\n").length);
		assertTrue(out, out.contains("typ_dekretacja=3") && out.endsWith("size=1\n"));
	}
}
