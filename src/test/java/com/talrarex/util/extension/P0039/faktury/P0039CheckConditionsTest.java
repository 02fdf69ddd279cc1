/*
 * Runs P0039CheckConditions on a registered transfer invoice and checks where it is routed. It
 * goes straight to the export when the vendor's data in the process match the vendor table, and to
 * vendor confirmation when they differ. invoice() builds the same process each time and varies
 * only the city.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039CheckConditionsTest extends HostTestSupport {

	/** A transfer invoice cc_p1 of vendor 300400 (registered for unit CC01), ordered on 4500000300, with the vendor's city as given. */
	static String invoice(String miasto) {
		// The vendor row holds city Kraków with the same name, tax number, street, postcode and
		// country as the process variables, so the city passed in alone decides whether the two
		// agree.
		return "INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, jedn_gosp, nazwa, nip, ulica, miasto, kod_pocztowy, kraj)"
				+ " VALUES ('300400', 'CC01', 'Papiernik', '1234567890', 'Polna 1', 'Kraków', '30-001', 'PL');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('cc_p1', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cc_a1', 'cc_p1', 'warunki', 'Sprawdzenie', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('cc_p1', 'status_procesu', 'Zarejestrowano'),"
				+ " ('cc_p1', 'godzina_wprowadzenia', ''), ('cc_p1', 'dysponent', 'Jan Kowal'), ('cc_p1', 'dysponent_login', 'cc_jan'),"
				+ " ('cc_p1', 'jednostka_gospodarcza', 'CC01 Jednostka'), ('cc_p1', 'nr_dostawcy_sap', '300400'), ('cc_p1', 't1_nr_zamowienia', '4500000300'),"
				+ " ('cc_p1', 'osoba_odpowiedzialna_login', ''), ('cc_p1', 'typ_faktury', 'Faktura'), ('cc_p1', 'forma_platnosci', 'P'),"
				+ " ('cc_p1', 'nazwa_dostawcy', 'Papiernik'), ('cc_p1', 'nip_dostawcy_sap', '1234567890'), ('cc_p1', 'miasto', '" + miasto + "'),"
				+ " ('cc_p1', 'kod_pocztowy', '30-001'), ('cc_p1', 'ulica', 'Polna 1'), ('cc_p1', 'kraj', 'PL');";
	}

	@Test
	public void anOrderedInvoiceOfAKnownVendorGoesToTheExport() throws Exception {
		sql(invoice("Kraków"));

		host("app", P0039CheckConditions.class.getName(), "cc_p1", "cc_a1");

		// Besides the action and status, the disposer's login cc_jan must be copied into
		// dysponent_przypisanie. The empty godzina_wprowadzenia must come back filled as hour and
		// minute with two digits each, such as 09:05.
		Map<String, Object> process = processVariables("cc_p1");
		assertEquals("Eksport danych do SAP", process.get("dzialanie"));
		assertEquals("Przekazano do eksportu do SAP", process.get("status_procesu"));
		assertEquals("cc_jan", process.get("dysponent_przypisanie"));
		assertTrue((String) process.get("godzina_wprowadzenia"), ((String) process.get("godzina_wprowadzenia")).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void aVendorWhoseDataDifferFromSapsMustBeConfirmed() throws Exception {
		sql(invoice("Kielce"));

		host("app", P0039CheckConditions.class.getName(), "cc_p1", "cc_a1");

		// Kielce differs from the stored Kraków, and it is the only mismatch seeded.
		assertEquals("Potwierdzenie założenia dostawcy", processVariables("cc_p1").get("dzialanie"));
	}
}
