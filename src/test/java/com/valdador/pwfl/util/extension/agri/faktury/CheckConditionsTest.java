/*
 * Runs CheckConditions on a registered VAT invoice built by invoice and checks where it sends the
 * invoice. The vendor is stored for unit 4100 only, so the outcome turns on the invoice's
 * jednostka_gospodarcza.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class CheckConditionsTest extends HostTestSupport {

	/** A registered VAT invoice of vendor 100400 (known in SAP for unit 4100 only) for unit jednostka, with an order. */
	private String invoice(String p, String a, String jednostka) {
		return AgriInvoice.process(p, a, "status_procesu", "Rejestracja", "godzina_wprowadzenia", "", "dysponent", "Jan Kos",
				"dysponent_login", "cc_jk", "nr_dostawcy_sap", "100400", "nazwa_dostawcy", "Agro CC", "nip_dostawcy_sap", "7540000001",
				"miasto", "Opole", "kod_pocztowy", "45-001", "ulica", "Polna 1", "kraj", "PL", "jednostka_gospodarcza", jednostka,
				"t1_nr_zamowienia", "ZC/8001", "osoba_odpowiedzialna_login", "", "typ_faktury", "VAT", "forma_platnosci", "P")
				+ "INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, jedn_gosp, nazwa, nip, ulica, miasto, kod_pocztowy, kraj)"
				+ " VALUES ('100400', '4100', 'Agro CC', '7540000001', 'Polna 1', 'Opole', '45-001', 'PL');";
	}

	@Test
	public void sendsAnInvoiceOfAKnownVendorWithItsOrderToTheSapExport() throws Exception {
		// The unit text 4100 Agri Opole matches the vendor stored for 4100.
		sql(invoice("cc_p1", "cc_a1", "4100 Agri Opole"));

		host("app", CheckConditions.class.getName(), "cc_p1", "cc_a1");

		Map<String, Object> process = processVariables("cc_p1");
		assertEquals("Eksport danych do SAP", process.get("dzialanie"));
		assertEquals("Przekazano do eksportu do SAP", process.get("status_procesu"));
		// The login in dysponent_login is copied to dysponent_przypisanie.
		assertEquals("cc_jk", process.get("dysponent_przypisanie"));
		// godzina_wprowadzenia starts empty and is filled with the time as two-digit hours and
		// minutes.
		assertTrue((String) process.get("godzina_wprowadzenia"), ((String) process.get("godzina_wprowadzenia")).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void asksToRegisterAVendorNotKnownForTheUnit() throws Exception {
		// Unit 4200 has no row for vendor 100400.
		sql(invoice("cc_p2", "cc_a2", "4200"));

		host("app", CheckConditions.class.getName(), "cc_p2", "cc_a2");

		Map<String, Object> process = processVariables("cc_p2");
		assertEquals("Potwierdzenie założenia dostawcy", process.get("dzialanie"));
		// The status is left as it was; only the action changes.
		assertEquals("Rejestracja", process.get("status_procesu"));
	}
}
