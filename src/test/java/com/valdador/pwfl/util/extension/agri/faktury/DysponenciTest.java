/*
 * Runs GetKonsultant and PrzypisanieDysponentow on agri invoices and checks which logins they
 * write. AREAS builds two units, each with a plant and an area, and puts Dysponent positions in
 * the areas. The named-dispatcher case needs none of these rows.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** GetKonsultant and PrzypisanieDysponentow: the dispatchers of an invoice, by unit, area or by name. */
public class DysponenciTest extends HostTestSupport {

	/** Unit dys_J1 > agri plant dys_Z1 > area "Obszar dys" with Anna Nowak and Piotr Adam; Ewa Lis in another unit. */
	private static final String AREAS = "INSERT INTO pm_orgunits (id, name, higherunitid) VALUES ('dys_J1', 'Jednostka dys', NULL), ('dys_Z1', 'Zaklad dys', 'dys_J1'),"
			+ " ('dys_O1', 'Obszar dys', 'dys_Z1'), ('dys_J2', 'Jednostka dys 2', NULL), ('dys_Z2', 'Zaklad dys 2', 'dys_J2'), ('dys_O2', 'Obszar dys 2', 'dys_Z2');"
			+ "INSERT INTO pm_cust_zaklad_dzial_agri VALUES ('D1', 'dys_Z1'), ('D2', 'dys_Z2');"
			+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('dys_pa', 'Piotr', 'Adam'), ('dys_an', 'Anna', 'Nowak'), ('dys_el', 'Ewa', 'Lis');"
			+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Dysponent', 'dys_pa', 'dys_O1'), ('Dysponent', 'dys_an', 'dys_O1'), ('Dysponent', 'dys_el', 'dys_O2');";

	@Test
	public void consultsEveryDispatcherOfTheUnitWhenTheInvoiceSaysSo() throws Exception {
		sql(AREAS + AgriInvoice.process("dys_p1", "dys_a1", "dysponent", "Wszyscy dysponenci z jednostki", "dysponent_login", "",
				"jednostka_gospodarcza", "dys_J1"));

		host("app", GetKonsultant.class.getName(), "dys_p1", "dys_a1");

		// dys_J1 reaches area dys_O1 through plant dys_Z1, so its two dispatchers are listed,
		// dys_an before dys_pa although they were inserted the other way round. dys_el sits under
		// dys_J2 and is left out.
		assertEquals("dys_an;dys_pa", processVariables("dys_p1").get("konsultant"));
	}

	@Test
	public void assignsTheDispatchersOfTheAreaWhenNoneIsNamed() throws Exception {
		// No dispatcher is named, and the area is Obszar dys 2 while the unit is dys_J1.
		sql(AREAS + AgriInvoice.process("dys_p2", "dys_a2", "dysponent", "", "dysponent_login", "", "obszar", "Obszar dys 2",
				"dzial_gospodarczy", "", "jednostka_gospodarcza", "dys_J1"));

		host("app", PrzypisanieDysponentow.class.getName(), "dys_p2", "dys_a2");

		// The area decides: its only dispatcher, dys_el, is assigned although the invoice's unit
		// is dys_J1.
		assertEquals("dys_el", processVariables("dys_p2").get("dysponent_przypisanie"));
	}

	@Test
	public void assignsTheNamedDispatcher() throws Exception {
		// dysponent_login is set, and no organisation rows are loaded.
		sql(AgriInvoice.process("dys_p3", "dys_a3", "dysponent", "Jan Kos", "dysponent_login", "dys_jk"));

		host("app", PrzypisanieDysponentow.class.getName(), "dys_p3", "dys_a3");

		// The login is assigned as given.
		assertEquals("dys_jk", processVariables("dys_p3").get("dysponent_przypisanie"));
	}
}
