/*
 * Runs P0039ExportToSap on a two-line request and checks three results: the outcome written to
 * dzialanie, the request number and line numbers written back, and the process comment. load fixes
 * everything except the item descriptions, so an empty description is the only fault the second
 * test introduces.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039ExportToSapTest extends HostTestSupport {

	private void load(String processId, String opis) throws Exception {
		// MERGE keeps the plant row from clashing when both tests load it.
		sql("MERGE INTO pm_cust_zaklady KEY (zaklad_symbol) VALUES ('1020', 'Zaklad Poznan');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + processId + "', 'P0039_zapotrzebowania', 'zapotrzebowania', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + processId + "_a', '" + processId + "', 'eksport_sap', 'Eksport do SAP', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) SELECT '" + processId + "', n, v FROM (VALUES"
				+ " ('t1_ilosc', '2;5'), ('t1_jednostka', 'SZT;KG'), ('t1_indeks', 'M1;M2'), ('t1_nr_mpk', 'MPK1;MPK2'), ('t1_zlecenie', ';'),"
				+ " ('t1_opis_pozycji', '" + opis + "'), ('t1_status_linii', 'ZAAKCEPTOWANA;ZAAKCEPTOWANA'), ('waluta', 'PLN'),"
				+ " ('t1_szacunkowa_wartosc', '10.5;200'), ('tworzacy_zapotrzebowanie_login', 'domena/jkowal'), ('oczekiwana_data_realizacji', '2026-05-01'),"
				+ " ('md_nazwa', 'Magazyn'), ('md_ulica', 'Polna 1'), ('md_miasto', 'Poznan'), ('md_kod_pocztowy', '60-001'), ('md_kraj', 'PL'),"
				+ " ('numer_dostawcy_sap', 'D100'), ('zaklad', '1020'), ('t1_zmiana_sap', ';'), ('t1_numer_pozycji', ';'), ('t1_typ_dekretacji', 'K;K'),"
				+ " ('t1_konto_kg', ';'), ('t1_akceptacja', ';'), ('t1_status_sap', ';')) AS t(n, v);");
	}

	@Test
	public void sendsTheRequestAndWritesBackTheSapNumberAndLineNumbers() throws Exception {
		load("ets_p1", "Papier;Toner");

		host("app", P0039ExportToSap.class.getName(), "ets_p1", "ets_p1_a");

		Map<String, Object> process = processVariables("ets_p1");
		assertEquals("UDANY EKSPORT", process.get("dzialanie"));
		String nr = (String) process.get("nr_zapotrzebowania_sap");
		// The returned request number is ten digits starting with 10.
		assertTrue(nr, nr.matches("10\\d{8}"));
		// Line numbers rise by ten in five-digit form: 00010, 00020.
		assertEquals("00010;00020", process.get("t1_numer_pozycji"));
		String comments = comments("ets_p1");
		// 'Toner\nS' checks that the second description ends its line in the comment and that the
		// following text starts with 'S'.
		assertTrue(comments, comments.contains("Nr zapotrzebowania: " + nr) && comments.contains("Toner\nS"));
	}

	@Test
	public void anEmptyDescriptionFailsTheExportWithSapsMessage() throws Exception {
		load("ets_p2", "Papier;");

		host("app", P0039ExportToSap.class.getName(), "ets_p2", "ets_p2_a");

		Map<String, Object> process = processVariables("ets_p2");
		assertEquals("NIEUDANY EKSPORT", process.get("dzialanie"));
		// On failure the number variable is not created at all, not even as an empty value.
		assertFalse(process.toString(), process.containsKey("nr_zapotrzebowania_sap"));
		String comments = comments("ets_p2");
		assertTrue(comments, comments.contains("Nr zapotrzebowania: brak") && comments.contains("Pozycja 00020: ")
				&& comments.contains("Opis"));
	}
}
