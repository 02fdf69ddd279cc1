/*
 * Loads one allowed value into each pm_cust_ dictionary table and an invoice process with its
 * variables. It then asks /custom/sap/Validation which invoice fields it rejects, expecting a JSON
 * komunikat that starts each rejected field on an escaped newline.
 */
package com.valdador.pwfl.servlet.extension.P0039.SAP;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class SAPControllerTest extends WebTestSupport {

	@Test
	public void namesTheInvoiceFieldsSapWouldRefuse() throws Exception {
		// Only two variables are meant to fail: the issue date names a day February lacks, and
		// currency XYZ is absent from pm_cust_waluty. Country PL, form SAPV and term 0014 against
		// the stored 14 are expected to pass.
		sql("INSERT INTO pm_cust_kraj VALUES ('PL'); INSERT INTO pm_cust_forma_platnosci VALUES ('SAPV');"
				+ "INSERT INTO pm_cust_warunki_platnosci VALUES ('14'); INSERT INTO pm_cust_waluty VALUES ('PLN');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('sapv_p1', 'P0039_faktury', 'ax_faktury', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('sapv_a1', 'sapv_p1', 'rejestracja', 'Rejestracja', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) SELECT 'sapv_p1', n, v, t FROM (VALUES"
				+ " ('data_wystawienia_faktury', '2026-02-30', 'String'), ('forma_platnosci', 'SAPV', 'String'), ('jednostka_gospodarcza', '1000', 'String'),"
				+ " ('kod_pocztowy', '60-001', 'String'), ('typ_faktury', 'Faktura', 'String'), ('kraj', 'PL', 'String'),"
				+ " ('wartosc_brutto', '123.0', 'Double'), ('wartosc_netto', '100.0', 'Double'), ('miasto', 'Poznan', 'String'),"
				+ " ('nazwa_dostawcy', 'Kowal', 'String'), ('nip_dostawcy_sap', '777', 'String'), ('nr_faktury', 'FV/1', 'String'),"
				+ " ('nr_faktury_korygowanej', '', 'String'), ('ulica', 'Polna 1', 'String'), ('waluta', 'XYZ', 'String'),"
				+ " ('warunek_platnosci', '0014', 'String')) AS t(n, v, t);");

		String json = get("/custom/sap/Validation", "sProcessId", "sapv_p1", "sActivityId", "sapv_a1");

		// The doubled backslash makes the test look for the two characters \n as JSON writes a
		// newline, not for a real line break.
		assertTrue(json, json.startsWith("{\"komunikat\":\"\\nData faktury: ") && json.contains("\\nWaluta: "));
		assertTrue(json, !json.contains("Kraj") && !json.contains("WarunkiPlatnosci") && !json.contains("Forma"));
	}
}
