/*
 * Runs P0039CheckPurchaseOrderStatus as a task named by a string argument, rather than against one
 * process and activity. It checks how the task matches rows of pm_cust_zapotrzebowanie and
 * pm_cust_zamowienia to open requests through their index tables. A request line listed in
 * pm_cust_zapotrzebowanie is expected to go back to modification, with its row's status_wf set to
 * 'Przetworzone'. An order row that references a request line is expected to start a separate
 * receipt process and to mark the order row. The helper request builds one accepted single-line
 * request, so one task run can serve several requests.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039CheckPurchaseOrderStatusTest extends HostTestSupport {

	/**
	 * Every test runs the same task class, so its name is built once.
	 */
	private static final String TASK = P0039CheckPurchaseOrderStatus.class.getName();

	@Test
	public void sendsARequestChangedInSapBackToModification() throws Exception {
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('cps_p1', 'P0039_zapotrzebowania', 'ax_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cps_a1_oczekiwanie', 'cps_p1', 'oczekiwanie', 'Oczekiwanie na utworzenie zamówienia', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('cps_p1', 'nr_zapotrzebowania_sap', '1099000001'),"
				+ " ('cps_p1', 't1_numer_pozycji', '00010;00020'), ('cps_p1', 't1_status_linii', 'Zaakceptowana;Zaakceptowana'),"
				+ " ('cps_p1', 't1_status_sap', ';'), ('cps_p1', 't1_akceptacja', 'TAK;TAK');"
				+ "INSERT INTO pm_idx_ax_zapot (processId, nr_zapotrzebowania_sap) VALUES ('cps_p1', '1099000001');"
				+ "INSERT INTO pm_cust_zapotrzebowanie (nr_dok, nr_poz, status, opis) VALUES ('1099000001', '00020', 'Z', 'Zmiana ilosci');");

		host("task", TASK, "AktualizacjaZapotrzebowanOrazTworzenieZamowien");

		Map<String, Object> process = processVariables("cps_p1");
		// Only the position matching nr_poz 00020 changes; the statuses are joined with ';' in
		// line order.
		assertEquals("Zaakceptowana;Do modyfikacji", process.get("t1_status_linii"));
		// The line's status text is the row's status and opis joined by '-', placed at the second
		// position.
		assertEquals(";Z-Zmiana ilosci", process.get("t1_status_sap"));
		// The returned line's decision is cleared, while the first line keeps 'TAK'.
		assertEquals("TAK;", process.get("t1_akceptacja"));
		assertEquals("MODYFIKACJA", process.get("dzialanie"));
		// The waiting activity was loaded in state 1000001 and is expected to have moved to
		// 1000007.
		assertEquals("1000007", activityState("cps_a1_oczekiwanie"));
		// The expected value carries a trailing newline, matching how column returns a one-row
		// result here; the receipt lookup below trims it instead.
		assertEquals("Przetworzone\n", column("SELECT status_wf FROM pm_cust_zapotrzebowanie WHERE nr_dok = '1099000001'"));
	}

	/** Accepted request P (SAP number NR) of one line 00010 for cps_jan, in the index the task reads. */
	private static String request(String p, String nr) {
		// The receipt definition and the requester are upserted with MERGE, so request can appear
		// twice in one sql batch without clashing on those two rows. The process and index rows
		// still need distinct p and nr.
		return "MERGE INTO ProcessDefinitions KEY (ProcessDefinitionId) VALUES ('P0039_przyjecia', 'ax_przyj', 'Przyjęcie zamówienia');"
				+ "MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('cps_jan', 'Jan', 'Kowal');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + p + "', 'agri_zapotrzebowania', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) SELECT '" + p + "', n, v FROM (VALUES ('nr_zapotrzebowania_sap', '" + nr + "'),"
				+ " ('t1_numer_pozycji', '00010'), ('t1_status_linii', 'Zaakceptowana'), ('t1_opis_pozycji', 'Papier'), ('t1_indeks', 'M1'),"
				+ " ('t1_jednostka', 'SZT'), ('t1_ilosc', '4'), ('t1_nr_mpk', 'MPK1'), ('t1_szacunkowa_cena_jednostkowa', '5'),"
				+ " ('t1_szacunkowa_wartosc', '20'), ('t1_akceptujacy_login', 'cps_anna'), ('t1_akceptujacy', 'Anna'), ('numer_zapotrzebowania', 'Z/1'),"
				+ " ('data_zgloszenia', '2026-01-10'), ('waluta', 'PLN'), ('tworzacy_zapotrzebowanie_login', 'cps_jan')) AS t(n, v);"
				+ "INSERT INTO pm_idx_agri_zapot (processId, nr_zapotrzebowania_sap, zapotrzebowanie_dla_login) VALUES ('" + p + "', '" + nr + "', 'cps_jan');";
	}

	@Test
	public void startsAGoodsReceiptForANewOrder() throws Exception {
		sql(request("cps_p2", "1099000002")
				+ "INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, nr_zapotrz, nr_poz_zapotrz, ilosc, jednostka, wartosc_netto, waluta, nr_dostawcy)"
				+ " VALUES ('4599000001', '10', '1099000002', '00010', '4', 'SZT', '22', 'PLN', 'D1');");

		host("task", TASK, "AktualizacjaZapotrzebowanOrazTworzenieZamowien");

		assertEquals("Oczekiwanie na przyjęcie", processVariables("cps_p2").get("t1_status_linii"));
		assertEquals("Wait PZ\n", column("SELECT status_wf FROM pm_cust_zamowienia WHERE nr_zamowienia = '4599000001'"));
		// The receipt process is located through pm_idx_ax_przyj by order number, definition and
		// state, and its id is trimmed of the trailing newline before use.
		String receipt = column("SELECT p.Id FROM Processes p JOIN pm_idx_ax_przyj i ON i.processId = p.Id"
				+ " WHERE i.numer_zamowienia = '4599000001' AND p.ProcessDefinitionId = 'ax_przyj' AND p.State = '1000000'").trim();
		Map<String, Object> przyjecie = processVariables(receipt);
		assertEquals("1099000002", przyjecie.get("t2_numer_zapotrzebowania_sap"));
		assertEquals("10", przyjecie.get("t2_numer_linii_zamowienia_sap"));
		// The receipt price is net value over quantity: 22 / 4 = 5.5, while the request had
		// estimated 5.
		assertEquals("5.5", przyjecie.get("t2_cena_jednostkowa_sap"));
		// The expected name is the firstname and lastname of the user named by
		// zapotrzebowanie_dla_login in the index row.
		assertEquals("Jan Kowal", przyjecie.get("t1_zapotrzebowanie_dla"));
		assertEquals("Oczekiwanie na przyjęcie", przyjecie.get("t2_status_linii"));
	}

	@Test
	public void anOrderOfTwoRequestsUpdatesTheLinesOfBoth() throws Exception {
		sql(request("cps_p3", "1099000003") + request("cps_p4", "1099000004")
				+ "INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, nr_zapotrz, nr_poz_zapotrz, ilosc, jednostka, wartosc_netto, waluta, nr_dostawcy)"
				+ " VALUES ('4599000003', '10', '1099000003', '00010', '4', 'SZT', '22', 'PLN', 'D1'),"
				+ " ('4599000003', '20', '1099000004', '00010', '4', 'SZT', '22', 'PLN', 'D1');");

		host("task", TASK, "AktualizacjaZapotrzebowanOrazTworzenieZamowien");

		assertEquals("Oczekiwanie na przyjęcie", processVariables("cps_p3").get("t1_status_linii"));
		assertEquals("Oczekiwanie na przyjęcie", processVariables("cps_p4").get("t1_status_linii"));
	}
}
