/*
 * Runs ExportChangesToSap on a posted invoice whose changed line sits in activity variables, and
 * checks the next action and the comments it leaves. changedInvoice reuses
 * ExportDataToSapTest.invoice for the process and activity. It then adds the invoice's number,
 * fiscal year and one t4 line at the activity. With a fiscal year the change is sent and the
 * process waits; with none it goes to error handling.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class ExportChangesToSapTest extends HostTestSupport {

	/** A posted agri invoice (SAP number 5100004711 of the year given) whose line the user changed. */
	private String changedInvoice(String p, String a, String rok) {
		// The process rows come from the export test, while the change data goes into
		// ActivityVariables of activity a, not ProcessVariables.
		return ExportDataToSapTest.invoice(p, a, "PLN")
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('" + a + "', 'dzialanie', 'ZMIANA'),"
				+ " ('" + a + "', 'nr_faktury_sap', '5100004711'), ('" + a + "', 'rok_fiskalny', '" + rok + "'),"
				+ " ('" + a + "', 'weryfikacja_podatkowa', ''), ('" + a + "', 't4_konto_kg', '401000'), ('" + a + "', 't4_dekretacja', '3'),"
				+ " ('" + a + "', 't4_nr_materialu', 'MAT1'), ('" + a + "', 't4_numer', 'MPK100'), ('" + a + "', 't4_nowa_ilosc', '2'),"
				+ " ('" + a + "', 't4_nowa_wartosc_netto', '90'), ('" + a + "', 't4_nowy_kod_podatku', 'V1'),"
				+ " ('" + a + "', 't4_jednostka_materialu', 'KG'), ('" + a + "', 't4_linia_zamowienia', ''),"
				+ " ('" + a + "', 't4_linia_faktury', '00010'), ('" + a + "', 't4_zamowienie', ''), ('" + a + "', 't4_status_linii', '');";
	}

	@Test
	public void changesThePostedInvoiceInSapAndWaitsForItsBooking() throws Exception {
		sql(changedInvoice("ecs_p1", "ecs_a1", "2026"));

		host("app", ExportChangesToSap.class.getName(), "ecs_p1", "ecs_a1");

		assertEquals("OCZEKIWANIE", processVariables("ecs_p1").get("dzialanie"));
		String comments = comments("ecs_p1");
		// The comment names the invoice as number/year.
		assertTrue(comments, comments.contains("Faktura 5100004711/2026 zmieniona"));
	}

	@Test
	public void sendsTheChangeToErrorHandlingWhenSapMissesTheFiscalYear() throws Exception {
		// An empty fiscal year is passed on as is.
		sql(changedInvoice("ecs_p2", "ecs_a2", ""));

		host("app", ExportChangesToSap.class.getName(), "ecs_p2", "ecs_a2");

		assertEquals("OBSLUGA BLEDU", processVariables("ecs_p2").get("dzialanie"));
		String comments = comments("ecs_p2");
		// The missing field is named RokFiskalny, and a second note says the invoice was not
		// changed.
		assertTrue(comments, comments.contains("Brak wartości pola obowiązkowego: RokFiskalny"));
		assertTrue(comments, comments.contains("Faktura nie została zmieniona"));
	}
}
