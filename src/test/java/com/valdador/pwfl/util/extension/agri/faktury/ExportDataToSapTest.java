/*
 * Runs ExportDataToSap on an invoice at its export activity and checks what it writes back: the
 * number and fiscal year the posting returns, the next action and a comment. invoice builds that
 * invoice and is shared with ExportChangesToSapTest, with only the currency varying. With PLN the
 * invoice is posted and set waiting for its booking. With an empty currency it goes to error
 * handling, and the number is left as brak.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class ExportDataToSapTest extends HostTestSupport {

	/** An agri invoice at its export activity, with one cost line; the currency as given. */
	static String invoice(String p, String a, String waluta) {
		// MERGE keyed on kod keeps payment form P single however many invoices are built. Unit
		// 4100 and P are the values the invoice uses for jednostka_gospodarcza and
		// forma_platnosci. Gross and net are stored with VarType Double, 123.0 and 100.0, and
		// every other variable is plain text.
		return "MERGE INTO pm_cust_forma_platnosci (kod) KEY (kod) VALUES ('P');"
				+ "INSERT INTO pm_cust_jednostki (kod) VALUES ('4100');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State)"
				+ " VALUES ('" + p + "', 'agri_fakt', 'agri_fakt', 'Faktury agri', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State)"
				+ " VALUES ('" + a + "', '" + p + "', 'eksport_sap', 'Eksport do SAP', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES"
				+ " ('" + p + "', 'wartosc_brutto', '123.0', 'Double'), ('" + p + "', 'wartosc_netto', '100.0', 'Double');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + p + "', 'dzialanie', 'Eksport do SAP'), ('" + p + "', 'typ_faktury', 'VAT'), ('" + p + "', 'wybor_procesu', 'Faktura kosztowa'),"
				+ " ('" + p + "', 'wybor_rodzaju_korekty', ''), ('" + p + "', 'id_dokumentu', 'FA-" + p + "'),"
				+ " ('" + p + "', 'data_wystawienia_faktury', '2026-03-02'), ('" + p + "', 'data_wplywu_faktury', '2026-03-04'),"
				+ " ('" + p + "', 'data_sprzedazy', '2026-03-01'), ('" + p + "', 'nr_dostawcy_sap', '100200'),"
				+ " ('" + p + "', 'forma_platnosci', 'P'), ('" + p + "', 'jednostka_gospodarcza', '4100'), ('" + p + "', 'nr_faktury', 'FV/7/2026'),"
				+ " ('" + p + "', 'nr_faktury_korygowanej', ''), ('" + p + "', 'rok_faktury_korygowanej', ''), ('" + p + "', 'waluta', '" + waluta + "'),"
				+ " ('" + p + "', 'warunek_platnosci', '14D'), ('" + p + "', 't1_nr_zamowienia', ''), ('" + p + "', 't2_numer', 'MPK100'),"
				+ " ('" + p + "', 't2_grupa_dekretacji', 'MPK'), ('" + p + "', 't2_typ_dekretacji', 'K'), ('" + p + "', 't2_indeks', 'MAT1'),"
				+ " ('" + p + "', 't2_opis_materialu', 'Nawoz'), ('" + p + "', 't2_ilosc_zafakturowana', '2'), ('" + p + "', 't2_wartosc', '100'),"
				+ " ('" + p + "', 't2_tekst_pozycji', 'Nawoz azotowy'), ('" + p + "', 't2_status_linii', 'Nowa');";
	}

	@Test
	public void postsTheInvoiceInSapAndWaitsForItsBooking() throws Exception {
		sql(invoice("eds_p1", "eds_a1", "PLN"));

		host("app", ExportDataToSap.class.getName(), "eds_p1", "eds_a1");

		Map<String, Object> process = processVariables("eds_p1");
		// The posting writes the invoice number into nr_faktury_sap.
		String nr = (String) process.get("nr_faktury_sap");
		// The number is ten digits starting with 51.
		assertTrue(nr, nr.matches("51\\d{8}"));
		// The fiscal year is written back with the number, and both appear in the comment as
		// number/year.
		assertEquals("2026", process.get("rok_fiskalny"));
		assertEquals("Oczekiwanie na potwierdzenie ksiegowania", process.get("dzialanie"));
		assertTrue(comments("eds_p1"), comments("eds_p1").contains("Faktura " + nr + "/2026 zaksięgowana"));
	}

	@Test
	public void sendsTheInvoiceToErrorHandlingWhenSapMissesTheCurrency() throws Exception {
		sql(invoice("eds_p2", "eds_a2", ""));

		host("app", ExportDataToSap.class.getName(), "eds_p2", "eds_a2");

		Map<String, Object> process = processVariables("eds_p2");
		// The number field gets brak instead of a posted number.
		assertEquals("brak", process.get("nr_faktury_sap"));
		assertEquals("Obsługa błędu", process.get("dzialanie"));
		String comments = comments("eds_p2");
		// The missing field is named Waluta, and a second note says the invoice was not posted.
		assertTrue(comments, comments.contains("Brak wartości pola obowiązkowego: Waluta"));
		assertTrue(comments, comments.contains("Faktura nie została zaksięgowana"));
	}
}
