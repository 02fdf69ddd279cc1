/*
 * Runs the two export classes against one seeded invoice and checks the next action, the invoice
 * number and year, and the comments written to the process. invoice() seeds the process variables
 * of an invoice already numbered 5100000042. Any overrides are merged as activity variables of
 * fe_a1, so each test changes a field on the activity only. A new export must replace the seeded
 * number and a change must keep it. Missing mandatory fields and an unknown order lead to error
 * handling.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** The invoice's exports to SAP: a new invoice (P0039ExportDataToSap) and a change of a posted one (P0039ExportChangesToSap). */
public class P0039ExportToSapTest extends HostTestSupport {

	/** An invoice with one line on activity fe_a1 of process fe_p1; the given variables are set over the others. */
	static String invoice(String overrides) {
		// Gross and net are stored with type Double and all other values as text. Every t2_ and
		// t4_ variable holds a single value, so the invoice has one line. An empty overrides
		// string adds no MERGE at all, which the change test relies on.
		return "INSERT INTO pm_cust_jednostki (kod) VALUES ('FE01');"
				+ "INSERT INTO pm_cust_forma_platnosci VALUES ('P');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('fe_p1', 'P0039', 'faktury', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('fe_a1', 'fe_p1', 'eksport', 'Eksport', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES"
				+ " ('fe_p1', 'wartosc_brutto', '123.0', 'Double'), ('fe_p1', 'wartosc_netto', '100.0', 'Double');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES"
				+ " ('fe_p1', 'id_dokumentu', '77'), ('fe_p1', 'dzialanie', 'ZMIANA'),"
				+ " ('fe_p1', 'data_wystawienia_faktury', '2024-03-05'), ('fe_p1', 'data_wplywu_faktury', '2024-03-07'),"
				+ " ('fe_p1', 'data_sprzedazy', '2024-03-04'), ('fe_p1', 'nr_dostawcy_sap', '100200'), ('fe_p1', 'forma_platnosci', 'P'),"
				+ " ('fe_p1', 'jednostka_gospodarcza', 'FE01'), ('fe_p1', 'nr_faktury', 'FV/1/2024'), ('fe_p1', 't1_nr_zamowienia', ''),"
				+ " ('fe_p1', 'nr_faktury_korygowanej', ''), ('fe_p1', 'rok_faktury_korygowanej', ''), ('fe_p1', 'waluta', 'PLN'),"
				+ " ('fe_p1', 'warunek_platnosci', 'Z014'), ('fe_p1', 'typ_faktury', 'Faktura'), ('fe_p1', 'wybor_procesu', 'Faktura kosztowa'),"
				+ " ('fe_p1', 'wybor_rodzaju_korekty', ''), ('fe_p1', 'nr_faktury_sap', '5100000042'), ('fe_p1', 'rok_fiskalny', '2024'),"
				+ " ('fe_p1', 't2_nr_mpk', '4001'), ('fe_p1', 't2_dekretacja', 'K'), ('fe_p1', 't2_indeks', 'M1'), ('fe_p1', 't2_opis_materialu', 'Papier'),"
				+ " ('fe_p1', 't2_ilosc_zafakturowana', '2'), ('fe_p1', 't2_wartosc', '100'), ('fe_p1', 't2_tekst_pozycji', 'Papier A4'),"
				+ " ('fe_p1', 't2_status_linii', 'Nowa'), ('fe_p1', 't4_konto_kg', '401000'), ('fe_p1', 't4_dekretacja', 'K'),"
				+ " ('fe_p1', 't4_nr_materialu', 'M1'), ('fe_p1', 't4_numer_mpk', '4001'), ('fe_p1', 't4_nowa_ilosc', '2'),"
				+ " ('fe_p1', 't4_nowa_wartosc_netto', '100'), ('fe_p1', 't4_nowy_kod_podatku', 'A1'), ('fe_p1', 't4_jednostka_materialu', 'SZT'),"
				+ " ('fe_p1', 't4_linia_zamowienia', '00010'), ('fe_p1', 't4_linia_faktury', '00010'), ('fe_p1', 't4_zamowienie', '4500000001'),"
				+ " ('fe_p1', 't4_status_linii', 'Nowa');"
				+ (overrides.isEmpty() ? "" : "MERGE INTO ActivityVariables (ActivityId, Name, VarValue) KEY (ActivityId, Name) VALUES " + overrides + ";");
	}

	@Test
	public void aNewInvoiceGetsItsSapNumberAndWaitsForPosting() throws Exception {
		// Only the activity's dzialanie is set, to Eksport; the process variable keeps ZMIANA.
		sql(invoice("('fe_a1', 'dzialanie', 'Eksport')"));

		host("app", P0039ExportDataToSap.class.getName(), "fe_p1", "fe_a1");

		Map<String, Object> process = processVariables("fe_p1");
		assertEquals("Oczekiwanie na potwierdzenie ksiegowania", process.get("dzialanie"));
		assertEquals("2024", process.get("rok_fiskalny"));
		String nr = (String) process.get("nr_faktury_sap");
		// The new number must be ten digits starting with 51 and must differ from the seeded
		// 5100000042, so a fresh number replaced the old one, while the year is expected to stay
		// 2024.
		assertTrue(nr, nr.matches("51\\d{8}") && !nr.equals("5100000042"));
		String comments = comments("fe_p1");
		assertTrue(comments, comments.contains("Faktura " + nr + "/2024 zaksięgowana") && comments.contains("Nr faktury: " + nr));
	}

	@Test
	public void aNewInvoiceWithoutItsNumberGoesToErrorHandling() throws Exception {
		// An empty nr_faktury on the activity is reported as the missing mandatory field
		// NrFakturyMPM, and nr_faktury_sap is set to 'brak' instead of a number.
		sql(invoice("('fe_a1', 'dzialanie', 'Eksport'), ('fe_a1', 'nr_faktury', '')"));

		host("app", P0039ExportDataToSap.class.getName(), "fe_p1", "fe_a1");

		Map<String, Object> process = processVariables("fe_p1");
		assertEquals("Obsługa błędu", process.get("dzialanie"));
		assertEquals("brak", process.get("nr_faktury_sap"));
		String comments = comments("fe_p1");
		assertTrue(comments, comments.contains("Brak wartości pola obowiązkowego: NrFakturyMPM"));
	}

	@Test
	public void anInvoiceOnAnUnknownOrderIsNotSent() throws Exception {
		// The unknown order number is rejected with the comment 'nieprawidłowy numer zamówienia',
		// and error handling is chosen.
		sql(invoice("('fe_a1', 'dzialanie', 'Eksport'), ('fe_a1', 't1_nr_zamowienia', 'FE-NIEZNANE')"));

		host("app", P0039ExportDataToSap.class.getName(), "fe_p1", "fe_a1");

		Map<String, Object> process = processVariables("fe_p1");
		assertEquals("Obsługa błędu", process.get("dzialanie"));
		assertNull(process.get("nr_faktury_sap"));
		assertTrue(comments("fe_p1"), comments("fe_p1").contains("nieprawidłowy numer zamówienia"));
	}

	@Test
	public void aChangedInvoiceKeepsItsNumberAndWaitsForPosting() throws Exception {
		// The seeded action ZMIANA, with number 5100000042 and year 2024, must yield OCZEKIWANIE
		// and a comment naming 5100000042/2024, so the posted number is kept.
		sql(invoice(""));

		host("app", P0039ExportChangesToSap.class.getName(), "fe_p1", "fe_a1");

		Map<String, Object> process = processVariables("fe_p1");
		assertEquals("OCZEKIWANIE", process.get("dzialanie"));
		String comments = comments("fe_p1");
		assertTrue(comments, comments.contains("Faktura 5100000042/2024 zmieniona"));
	}

	@Test
	public void aDeletionAsksSapToDeleteThePostedInvoice() throws Exception {
		// USUNIECIE on the activity makes the same class ask for deletion: the action stays
		// USUNIECIE and the comment reports the invoice deleted.
		sql(invoice("('fe_a1', 'dzialanie', 'USUNIECIE')"));

		host("app", P0039ExportChangesToSap.class.getName(), "fe_p1", "fe_a1");

		assertEquals("USUNIECIE", processVariables("fe_p1").get("dzialanie"));
		assertTrue(comments("fe_p1"), comments("fe_p1").contains("Faktura 5100000042/2024 usunięta"));
	}

	@Test
	public void aChangeWithoutTheSapNumberGoesToErrorHandling() throws Exception {
		// An empty number on the activity is reported as NrFakturySAP. This class writes its error
		// action in capitals without Polish letters, unlike the 'Obsługa błędu' of
		// P0039ExportDataToSap.
		sql(invoice("('fe_a1', 'nr_faktury_sap', '')"));

		host("app", P0039ExportChangesToSap.class.getName(), "fe_p1", "fe_a1");

		Map<String, Object> process = processVariables("fe_p1");
		assertEquals("OBSLUGA BLEDU", process.get("dzialanie"));
		String comments = comments("fe_p1");
		assertTrue(comments, comments.contains("Brak wartości pola obowiązkowego: NrFakturySAP"));
	}
}
