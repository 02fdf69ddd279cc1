/*
 * Checks two classes that pick an invoice's disposers from the organisation tree:
 * P0039GetKonsultant fills konsultant and P0039PrzypisanieDysponentow fills dysponent_przypisanie.
 * invoice() seeds a three-level unit tree with two Dysponent positions on its lowest unit, then
 * merges each test's variables over the defaults.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** Who handles the invoice: the disposers of its area, plant or business unit (P0039GetKonsultant, P0039PrzypisanieDysponentow). */
public class P0039DysponenciTest extends HostTestSupport {

	/** Ala and Ola hold positions in area 'Obszar DK' of plant dk_Z1 of business unit dk_J1; the invoice dk_p1 has the given variables. */
	static String invoice(String variables) {
		// Both positions sit only on area dk_O1, which lies below plant dk_Z1 and business unit
		// dk_J1 through higherunitid. The final MERGE, keyed on ProcessId and Name, replaces a
		// default such as the empty obszar instead of adding a second row.
		return "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('dk_ola', 'Ola', 'Nowak'), ('dk_ala', 'Ala', 'Lis');"
				+ "INSERT INTO pm_orgunits (id, name, higherunitid) VALUES ('dk_J1', 'Jednostka DK', NULL), ('dk_Z1', 'Zaklad DK', 'dk_J1'), ('dk_O1', 'Obszar DK', 'dk_Z1');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Dysponent', 'dk_ola', 'dk_O1'), ('Dysponent', 'dk_ala', 'dk_O1');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('dk_p1', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('dk_a1', 'dk_p1', 'przypisanie', 'Przypisanie', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('dk_p1', 't1_nr_zamowienia', ''), ('dk_p1', 'dysponent_login', ''),"
				+ " ('dk_p1', 'obszar', ''), ('dk_p1', 'dzial_gospodarczy', ''), ('dk_p1', 'jednostka_gospodarcza', 'dk_J1');"
				+ "MERGE INTO ProcessVariables (ProcessId, Name, VarValue) KEY (ProcessId, Name) VALUES " + variables + ";";
	}

	@Test
	public void theConsultantsAreTheDisposersOfTheInvoicesArea() throws Exception {
		// The area is given by its name, 'Obszar DK'. The expected logins read dk_ala;dk_ola, not
		// the insertion order, in which dk_ola came first.
		sql(invoice("('dk_p1', 'dysponent', ''), ('dk_p1', 'obszar', 'Obszar DK')"));

		host("app", P0039GetKonsultant.class.getName(), "dk_p1", "dk_a1");

		assertEquals("dk_ala;dk_ola", processVariables("dk_p1").get("konsultant"));
	}

	@Test
	public void allDisposersOfTheBusinessUnitAreAssignedWhenAskedFor() throws Exception {
		// The text 'wszyscy dysponenci z jednostki' assigns every disposer under business unit
		// dk_J1, overriding the single login dk_ola that is also given.
		sql(invoice("('dk_p1', 'dysponent', 'wszyscy dysponenci z jednostki'), ('dk_p1', 'dysponent_login', 'dk_ola')"));

		host("app", P0039PrzypisanieDysponentow.class.getName(), "dk_p1", "dk_a1");

		assertEquals("dk_ala;dk_ola", processVariables("dk_p1").get("dysponent_przypisanie"));
	}

	@Test
	public void aChosenDisposerIsAssignedAlone() throws Exception {
		// A named disposer is assigned alone, even though the plant dk_Z1 given in
		// dzial_gospodarczy has two disposers below it.
		sql(invoice("('dk_p1', 'dysponent', 'Ola Nowak'), ('dk_p1', 'dysponent_login', 'dk_ola'), ('dk_p1', 'dzial_gospodarczy', 'dk_Z1')"));

		host("app", P0039PrzypisanieDysponentow.class.getName(), "dk_p1", "dk_a1");

		assertEquals("dk_ola", processVariables("dk_p1").get("dysponent_przypisanie"));
	}
}
