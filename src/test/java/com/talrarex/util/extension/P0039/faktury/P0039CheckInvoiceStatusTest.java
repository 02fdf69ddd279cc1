/*
 * Runs P0039CheckInvoiceStatus as the AktualizacjaProcesowFaktur task over invoice processes that
 * wait for posting, and checks what each status reported on the invoice header does. Status 99
 * ends the process. Status 20 sends it back for discrepancy handling: to the responsible person
 * with the reported lines copied in, or to error handling when the order's owner is not a user.
 * waitingInvoice() seeds one such process with its header, line, message and order row. The
 * assertions read back process variables, activity state, comments and the status_wf columns.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** The scheduler's AktualizacjaProcesowFaktur: what SAP reported on the invoices moves their waiting processes on. */
public class P0039CheckInvoiceStatusTest extends HostTestSupport {

	/** Invoice 51000000NR/2024 of process cs_pNR waiting for posting, ordered on 45000000NR by user OWNER; SAP reported STATUS. */
	static String waitingInvoice(String nr, String status, String owner, String responsible) {
		// The nr argument is spliced into every id, so '02' gives process cs_p02, invoice
		// 5100000002 and order 4500000002, and invoices seeded with different numbers never share
		// a key.
		String p = "cs_p" + nr;
		String sap = "51000000" + nr;
		String order = "45000000" + nr;
		// Status 20 gets its description here, which the discrepancy comment quotes. The user is
		// merged on userid, so the row exists only once.
		return "INSERT INTO pm_cust_statusy VALUES ('20', 'Rozbieżność ilości');"
				+ "MERGE INTO UserTable (userid, firstname, lastname, active) KEY (userid) VALUES ('animex/cs_jan', 'Jan', 'Kowal', 1);"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + p + "', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + p + "_oczekiwanie', '" + p + "', 'oczekiwanie', 'Oczekiwanie na księgowanie', '1000003');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + p + "', 'dzialanie', ''),"
				+ " ('" + p + "', 'nr_faktury_sap', '" + sap + "'), ('" + p + "', 'rok_fiskalny', '2024'), ('" + p + "', 'typ_faktury', 'Faktura'),"
				+ " ('" + p + "', 't1_nr_zamowienia', '" + order + "'), ('" + p + "', 'osoba_odpowiedzialna_login', '" + responsible + "');"
				+ "INSERT INTO pm_idx_ax_fakt (processId, nr_faktury_sap, rok_fiskalny) VALUES ('" + p + "', '" + sap + "', '2024');"
				+ "INSERT INTO pm_cust_fakt_naglowek (nr_faktury_sap, rok_fiskalny, status, kwota_brutto, waluta) VALUES ('" + sap + "', '2024', '" + status + "', '123.00', 'PLN');"
				+ "INSERT INTO pm_cust_fakt_pozycje (nr_faktury_sap, rok_fiskalny, nr_pozycji, nr_materialu, ilosc, wart_netto, zamowienie, poz_zamow)"
				+ " VALUES ('" + sap + "', '2024', '00010', 'M1', '3', '150', '" + order + "', '00010');"
				+ "INSERT INTO pm_cust_fakt_komunikaty VALUES ('" + sap + "', '2024', 'Ilość większa niż przyjęta');"
				+ "INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, status_wf, uzytkownik) VALUES ('" + order + "', '00010', 'Zamówione', '" + owner + "');";
	}

	/**
	 * Reads the status_wf the task left on the seeded invoice header; the values compared with it
	 * end in a newline.
	 */
	static String statusWf(String nr) throws Exception {
		return column("SELECT status_wf FROM pm_cust_fakt_naglowek WHERE nr_faktury_sap = '51000000" + nr + "'");
	}

	@Test
	public void aPostedInvoiceEndsItsProcessAndMarksTheOrderInvoiced() throws Exception {
		sql(waitingInvoice("01", "99", "CS_JAN", ""));

		// The task takes only its name. The waiting process is tied to its invoice number and
		// fiscal year by the seeded pm_idx_ax_fakt row.
		host("task", P0039CheckInvoiceStatus.class.getName(), "AktualizacjaProcesowFaktur");

		Map<String, Object> process = processVariables("cs_p01");
		assertEquals("Zakończenie procesu", process.get("dzialanie"));
		assertEquals("Faktura zaksięgowana w SAP", process.get("status_procesu"));
		// The order owner CS_JAN is expected back as the seeded user's login, so the owner from
		// pm_cust_zamowienia ends up lowercased and prefixed like that login.
		assertEquals("animex/cs_jan", process.get("assignment"));
		// The waiting activity, seeded in state 1000003, must now be in state 1000007.
		assertEquals("1000007", activityState("cs_p01_oczekiwanie"));
		assertEquals("Przetworzone\n", statusWf("01"));
		assertEquals("Zafakturowane\n", column("SELECT status_wf FROM pm_cust_zamowienia WHERE nr_zamowienia = '4500000001'"));
	}

	@Test
	public void aDiscrepancyGoesToTheResponsiblePersonWithSapsLines() throws Exception {
		// A second process cs_pz02 is recorded in pm_idx_ax_przyj with order 4500000002 and its
		// requester. The comment asserted below names that requester for the order.
		sql(waitingInvoice("02", "20", "CS_JAN", "animex/cs_jan")
				+ "INSERT INTO Processes (Id, State) VALUES ('cs_pz02', '1000000');"
				+ "INSERT INTO pm_idx_ax_przyj VALUES ('cs_pz02', '4500000002', 'Jan Kowal', 'animex/cs_jan', 'Oczekiwanie na przyjęcie');");

		host("task", P0039CheckInvoiceStatus.class.getName(), "AktualizacjaProcesowFaktur");

		Map<String, Object> process = processVariables("cs_p02");
		assertEquals("Potwierdzenie przyjęcia towaru lub usługi", process.get("dzialanie"));
		assertEquals("Wyjaśnianie rozbieżności", process.get("status_procesu"));
		assertEquals("animex/cs_jan", process.get("oldAssignment"));
		// The reported line's material, quantity '3' and net '150' come back as t4_ variables,
		// with the numbers rendered as doubles, '3.0' and '150.0'.
		assertEquals("M1", process.get("t4_nr_materialu"));
		assertEquals("3.0", process.get("t4_ilosc"));
		assertEquals("150.0", process.get("t4_nowa_wartosc_netto"));
		assertEquals("Przetworzone\n", statusWf("02"));
		String comments = comments("cs_p02");
		// The comment joins the status code, its description from pm_cust_statusy and the message
		// stored for the invoice in pm_cust_fakt_komunikaty.
		assertTrue(comments, comments.contains("Status rozbieżności zwrócony z SAP: 20 - Rozbieżność ilości; Ilość większa niż przyjęta"));
		assertTrue(comments, comments.contains("Nr zamówienia: 4500000002 tworzący zapotrzebowanie: Jan Kowal"));
	}

	@Test
	public void aDiscrepancyWhoseOrderOwnerIsNoUserGoesToErrorHandling() throws Exception {
		// CS_NIKT has no row in UserTable, so the login derived from it, which the expected
		// comment names, resolves to no user.
		sql(waitingInvoice("03", "20", "CS_NIKT", ""));

		host("task", P0039CheckInvoiceStatus.class.getName(), "AktualizacjaProcesowFaktur");

		Map<String, Object> process = processVariables("cs_p03");
		assertEquals("Obsługa błędu", process.get("dzialanie"));
		String comments = comments("cs_p03");
		assertTrue(comments, comments.contains("Brak w systemie użytkownika o loginie: animex/cs_nikt"));
	}
}
