/*
 * Tests the task CheckPurchaseOrderStatus, started by host in task mode under a task name, against
 * directly seeded SAP tables. An order row for an accepted request line starts a goods receipt and
 * marks both the line and the order row. An error row from SAP sends the line back for
 * modification and moves the waiting activity on. A request waiting for its order number ends only
 * when none of its lines is accepted or awaiting receipt.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

public class CheckPurchaseOrderStatusTest extends HostTestSupport {

	/** A request of agri sent to SAP as CPS000n, both lines accepted, waiting for an order at 'oczekiwanie' (Shark's activity ids hold the definition's). */
	private void request(String id, String nrSap) throws Exception {
		sql("MERGE INTO ProcessDefinitions (PackageId, ProcessDefinitionId, Name) KEY (ProcessDefinitionId) VALUES ('agri_przyj', 'agri_przyj', 'Przyjęcie');"
				+ "INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, nazwa, nip) VALUES ('CPS100', 'Hurtownia Agro', '6790001122');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + id + "', 'agri_zapot', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + id + "_oczekiwanie', '" + id + "', 'oczekiwanie', 'Oczekiwanie na utworzenie zamówienia', '1000003');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES"
				+ " ('" + id + "', 'nr_zapotrzebowania_sap', '" + nrSap + "'), ('" + id + "', 't1_numer_pozycji', '00010;00020'),"
				+ " ('" + id + "', 't1_status_linii', 'Zaakceptowana;Zaakceptowana'), ('" + id + "', 't1_grupa_dekretacji', 'MPK;MPK'),"
				+ " ('" + id + "', 't1_status_sap', ';'), ('" + id + "', 't1_akceptacja', 'TAK;TAK'),"
				+ " ('" + id + "', 't1_opis_pozycji', 'Rękawice;Smar'), ('" + id + "', 't1_indeks', 'M1;M2'), ('" + id + "', 't1_jednostka', 'SZT;KG'),"
				+ " ('" + id + "', 't1_ilosc', '2;5'), ('" + id + "', 't1_numer', 'MPK1;MPK2'), ('" + id + "', 't1_typ_dekretacji', 'K;K'),"
				+ " ('" + id + "', 't1_dekretacja', ';'), ('" + id + "', 't1_data_dostawy', '2026-05-04;2026-05-11'),"
				+ " ('" + id + "', 't1_szacunkowa_cena_jednostkowa', '125.25;200'), ('" + id + "', 't1_szacunkowa_wartosc', '250.5;1000'),"
				+ " ('" + id + "', 't1_akceptujacy_login', 'cps_jan;cps_jan'), ('" + id + "', 't1_akceptujacy', 'Jan Kowal;Jan Kowal'),"
				+ " ('" + id + "', 'numer_zapotrzebowania', 'Z/1/2026'), ('" + id + "', 'data_zgloszenia', '2026-04-01'), ('" + id + "', 'waluta', 'PLN'),"
				+ " ('" + id + "', 'tworzacy_zapotrzebowanie_login', 'cps_jan'), ('" + id + "', 'tworzacy_zapotrzebowanie', 'Jan Kowal');"
				+ "INSERT INTO pm_idx_agri_zapot (processId, nr_zapotrzebowania_sap, t1_numer_pozycji, t1_status_linii, t1_grupa_dekretacji)"
				+ " VALUES ('" + id + "', '" + nrSap + "', '00010', 'Zaakceptowana', 'MPK'), ('" + id + "', '" + nrSap + "', '00020', 'Zaakceptowana', 'MPK');");
	}

	@Test
	public void startsAGoodsReceiptForTheOrderedLineAndMarksTheOrderRow() throws Exception {
		request("cps_p1", "CPS0001");
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, nr_zapotrz, nr_poz_zapotrz, ilosc, jednostka, wartosc_netto, waluta, nr_dostawcy)"
				+ " VALUES ('CPS4500', '00010', 'CPS0001', '00020', '5', 'KG', '950', 'PLN', 'CPS100');");

		host("task", CheckPurchaseOrderStatus.class.getName(), "AktualizacjaZapotrzebowanOrazTworzenieZamowien");

		assertEquals("Zaakceptowana;Oczekiwanie na przyjęcie",
				processVariables("cps_p1").get("t1_status_linii"));
		assertEquals("Wait PZ", EngineDatabase.queryOne("SELECT status_wf FROM pm_cust_zamowienia WHERE nr_zapotrz = 'CPS0001'").get("STATUS_WF"));
		// Exactly one receipt process in state 1000000 is expected, so the single order row starts
		// one receipt.
		List<Map<String, Object>> receipts = EngineDatabase.query("SELECT Id FROM Processes WHERE ProcessDefinitionId = 'agri_przyj' AND State = '1000000'");
		assertEquals(1, receipts.size());
		Map<String, Object> receipt = processVariables((String) receipts.get(0).get("ID"));
		// Description and index come from the request line, and the supplier's name and NIP come
		// from pm_cust_kontrahent via CPS100. The unit price 190.0 is 950 / 5.
		// calkowita_wartosc_sap 1000.0 matches the request line's estimated value of 1000, not the
		// order's 950.
		assertEquals("CPS4500 00010 CPS0001 00020 Smar M2 5 KG 190.0 Hurtownia Agro 6790001122 1000.0",
				String.join(" ", (String) receipt.get("numer_zamowienia"), (String) receipt.get("t2_numer_linii_zamowienia_sap"),
						(String) receipt.get("t2_numer_zapotrzebowania_sap"), (String) receipt.get("t2_numer_pozycji_sap"),
						(String) receipt.get("t1_opis_pozycji"), (String) receipt.get("t2_indeks_zamowienia"),
						(String) receipt.get("t2_ilosc_zamowienia"), (String) receipt.get("t2_jednostka_zamowienia"),
						(String) receipt.get("t2_cena_jednostkowa_sap"), (String) receipt.get("t2_dostawca_sap"),
						(String) receipt.get("t2_nip_dostawcy_sap"), String.valueOf(receipt.get("calkowita_wartosc_sap"))));
	}

	@Test
	public void aLineSapReportsOnGoesBackForModification() throws Exception {
		request("cps_p2", "CPS0002");
		sql("INSERT INTO pm_cust_zapotrzebowanie (nr_dok, nr_poz, status, opis) VALUES ('CPS0002', '00010', 'E', 'Brak materiału M1');");

		host("task", CheckPurchaseOrderStatus.class.getName(), "AktualizacjaZapotrzebowanOrazTworzenieZamowien");

		Map<String, Object> process = processVariables("cps_p2");
		assertEquals("Do modyfikacji;Zaakceptowana", process.get("t1_status_linii"));
		assertEquals("E-Brak materiału M1;", process.get("t1_status_sap"));
		assertEquals(";TAK", process.get("t1_akceptacja"));
		// The request is sent to modification, its waiting activity moves from state 1000003 to
		// 1000007, and the SAP row is marked Przetworzone.
		assertEquals("MODYFIKACJA", process.get("dzialanie"));
		assertEquals("1000007", activityState("cps_p2_oczekiwanie"));
		assertEquals("Przetworzone", EngineDatabase.queryOne("SELECT status_wf FROM pm_cust_zapotrzebowanie WHERE nr_dok = 'CPS0002'").get("STATUS_WF"));
	}

	@Test
	public void endsTheWaitForTheOrderNumberOnlyWhenNoLineIsAcceptedOrAwaitingReceipt() throws Exception {
		// Both requests wait at activity potwierdzenie. cps_k1 has one closed and one rejected
		// line; cps_k2 still has one line awaiting receipt. Only the index rows carry these
		// statuses.
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES"
				+ " ('cps_k1', 'agri_zapot', 'agri_zapot', 'Zapotrzebowanie', '1000000'), ('cps_k2', 'agri_zapot', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES"
				+ " ('cps_k1_a', 'cps_k1', 'potwierdzenie', 'Oczekiwanie na potwierdzenie numeru zamówienia', '1000003'),"
				+ " ('cps_k2_a', 'cps_k2', 'potwierdzenie', 'Oczekiwanie na potwierdzenie numeru zamówienia', '1000003');"
				+ "INSERT INTO pm_idx_agri_zapot (processId, t1_numer_pozycji, t1_status_linii) VALUES ('cps_k1', '00010', 'Zamknięta'),"
				+ " ('cps_k1', '00020', 'Odrzucona'), ('cps_k2', '00010', 'Zamknięta'), ('cps_k2', '00020', 'Oczekiwanie na przyjęcie');");

		host("task", CheckPurchaseOrderStatus.class.getName(), "AktualizacjaZapotrzebowanOrazTworzenieZamowien");

		// cps_k1 is ended with KONIEC and its activity leaves state 1000003, while cps_k2 keeps
		// waiting.
		assertEquals("KONIEC", processVariables("cps_k1").get("dzialanie"));
		assertEquals("1000007", activityState("cps_k1_a"));
		assertEquals("1000003", activityState("cps_k2_a"));
	}
}
