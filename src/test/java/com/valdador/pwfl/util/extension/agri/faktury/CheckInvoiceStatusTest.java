/*
 * Runs CheckInvoiceStatus as the task AktualizacjaProcesowFaktur with no process given, and the
 * task still updates the invoice waiting at its oczekiwanie activity. Each test builds one waiting
 * invoice with waiting and adds the rows its header status needs. It then reads the process
 * variables, the activity state and the status_wf columns the task writes back. Status 99 closes
 * the process and marks its order invoiced, while status 20 hands the invoice to the responsible
 * person with its lines copied into t4 variables.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

public class CheckInvoiceStatusTest extends HostTestSupport {

	/** An invoice (SAP number nr/2026) waiting for its booking at the activity p_oczekiwanie; SAP's header has the status given. */
	private String waiting(String p, String nr, String status, String vars) {
		// The activity id is derived from the process id, so cis_p1 gives cis_p1_oczekiwanie,
		// which the tests pass to activityState.
		String a = p + "_oczekiwanie";
		// The index row and the header row share nr and the fiscal year, which links the process
		// to its header. vars is appended inside the same VALUES list, so it must start with a
		// comma.
		return "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + p + "', 'agri_fakt', 'agri_fakt', 'Faktury agri', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + a + "', '" + p + "', 'oczekiwanie', 'Oczekiwanie na księgowanie', '1000003');"
				+ "INSERT INTO pm_idx_agri_fakt (processId, nr_faktury_sap, rok_fiskalny) VALUES ('" + p + "', '" + nr + "', '2026');"
				+ "INSERT INTO pm_cust_fakt_naglowek (nr_faktury_sap, rok_fiskalny, status, kwota_brutto, waluta, warunki_platnosci, forma_platnosci)"
				+ " VALUES ('" + nr + "', '2026', '" + status + "', '110.7', 'PLN', '14D', 'P');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + p + "', 'typ_faktury', 'VAT'),"
				+ " ('" + p + "', 'nr_faktury_sap', '" + nr + "'), ('" + p + "', 'rok_fiskalny', '2026'), ('" + p + "', 'dzialanie', 'Oczekiwanie na potwierdzenie ksiegowania')" + vars + ";";
	}

	private static String statusWf(String nr) {
		// Takes the only column of the single row, status_wf.
		return (String) EngineDatabase.queryOne("SELECT status_wf FROM pm_cust_fakt_naglowek WHERE nr_faktury_sap = ?", nr).values().iterator().next();
	}

	@Test
	public void closesTheBookedInvoiceAndMarksItsOrderInvoiced() throws Exception {
		// Sets header status 99, an order whose uzytkownik is CIS_JKOWAL, and a user whose userid
		// ends in cis_jkowal. MERGE keyed on userid keeps the user row single across runs.
		sql(waiting("cis_p1", "5100007001", "99", ", ('cis_p1', 't1_nr_zamowienia', 'ZC/7001')")
				+ "INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, status_wf, uzytkownik) VALUES ('ZC/7001', '00010', 'Zamowione', 'CIS_JKOWAL');"
				+ "MERGE INTO UserTable (userid, firstname, lastname) KEY (userid) VALUES ('animex/cis_jkowal', 'Jan', 'Kowal');");

		host("task", CheckInvoiceStatus.class.getName(), "AktualizacjaProcesowFaktur");

		Map<String, Object> process = processVariables("cis_p1");
		assertEquals("Zakończenie procesu", process.get("dzialanie"));
		assertEquals("Faktura zaksięgowana w SAP", process.get("status_procesu"));
		// The assignment is the UserTable userid matched to the order's upper-case uzytkownik, not
		// the uzytkownik itself.
		assertEquals("animex/cis_jkowal", process.get("assignment"));
		// Both outcomes leave the waiting activity in the same state, 1000007.
		assertEquals("1000007", activityState("cis_p1_oczekiwanie"));
		// Each outcome sets the header's status_wf to Przetworzone.
		assertEquals("Przetworzone", statusWf("5100007001"));
		assertEquals("Zafakturowane", EngineDatabase.queryOne("SELECT status_wf FROM pm_cust_zamowienia WHERE nr_zamowienia = 'ZC/7001'")
				.values().iterator().next());
	}

	@Test
	public void sendsAnInvoiceWithDiscrepantLinesToTheResponsiblePerson() throws Exception {
		sql(waiting("cis_p2", "5100007002", "20", ", ('cis_p2', 't1_nr_zamowienia', ''), ('cis_p2', 'osoba_odpowiedzialna_login', 'animex/cis_anowak')")
				+ "MERGE INTO pm_cust_statusy (status, opis) KEY (status) VALUES ('20', 'Rozbieżność ceny');"
				+ "INSERT INTO pm_cust_fakt_komunikaty VALUES ('5100007002', '2026', 'Cena wyższa niż w umowie');"
				+ "INSERT INTO pm_cust_fakt_pozycje (nr_faktury_sap, rok_fiskalny, nr_pozycji, nr_materialu, opis_materialu, ilosc, jednostka,"
				+ " wart_netto, kod_podatku, dekretacja, nr_mpk, element_psp, konto_kg) VALUES"
				+ " ('5100007002', '2026', '00010', 'MAT1', 'Nawóz', '2', 'KG', '90', 'V1', '3', 'MPK100', '', '401000'),"
				+ " ('5100007002', '2026', '00020', 'MAT2', 'Pasza', '1', 'T', '20', 'V1', 'P', '', 'PSP-9', '402000');");

		host("task", CheckInvoiceStatus.class.getName(), "AktualizacjaProcesowFaktur");

		Map<String, Object> process = processVariables("cis_p2");
		assertEquals("Wyjaśnienie rozbieżności", process.get("dzialanie"));
		assertEquals("animex/cis_anowak", process.get("assignment"));
		assertEquals("Wyjaśnianie rozbieżności", process.get("status_procesu"));
		// kwota_brutto 110.7 from the header is stored as a Double, so the comparison is with a
		// double.
		assertEquals(110.7, process.get("zwrot_sap_kwota_brutto"));
		assertEquals("MAT1;MAT2", process.get("t4_nr_materialu"));
		// t4_numer takes nr_mpk where present and element_psp otherwise. That gives MPK100 for the
		// first line and PSP-9 for the second, whose nr_mpk is empty.
		assertEquals("MPK100;PSP-9", process.get("t4_numer"));
		// Quantities stored as the text 2 and 1 come back as doubles, 2.0 and 1.0, joined by
		// semicolons in line order.
		assertEquals("2.0;1.0", process.get("t4_nowa_ilosc"));
		assertEquals("00010;00020", process.get("t4_linia_faktury"));
		assertEquals("1000007", activityState("cis_p2_oczekiwanie"));
		assertEquals("Przetworzone", statusWf("5100007002"));
		String comments = comments("cis_p2");
		// The note joins the status code, its description and the message: 20 - Rozbieżność ceny,
		// then the message text after a semicolon.
		assertTrue(comments, comments.contains("Status rozbieżności zwrócony z SAP: 20 - Rozbieżność ceny; Cena wyższa niż w umowie"));
	}
}
