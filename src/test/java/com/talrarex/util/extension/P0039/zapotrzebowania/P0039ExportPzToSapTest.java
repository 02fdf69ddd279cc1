/*
 * Runs P0039ExportPzToSap on a receipt with two order lines and checks what the export writes
 * back. load fills every t2_ line variable with two ';'-separated entries, and the unit list is
 * the only part each test varies. The first test expects a receipt document number on both posted
 * lines, plus a new third line for the quantity still due. The second expects an empty unit to
 * fail the export, keep the statuses, and record the returned message in the comment.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039ExportPzToSapTest extends HostTestSupport {

	/**
	 * Entries at the same position across the t2_ lists describe one line, so every list here has
	 * two entries.
	 */
	private void load(String processId, String jednostki) throws Exception {
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + processId + "', 'P0039_zapotrzebowania', 'zapotrzebowania', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + processId + "_a', '" + processId + "', 'eksport_pz', 'Eksport PZ', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) SELECT '" + processId + "', n, v FROM (VALUES"
				+ " ('numer_zamowienia', '4500000001'), ('dzialanie', 'PRZYJECIE'), ('t2_numer_zapotrzebowania_sap', '1000000001;1000000001'),"
				+ " ('t2_numer_pozycji_sap', '00010;00020'), ('t2_numer_linii_zamowienia_sap', '10;20'),"
				+ " ('t2_status_linii', 'Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie'), ('t2_indeks_zamowienia', 'M1;M2'),"
				+ " ('t2_jednostka_zamowienia', '" + jednostki + "'), ('t2_ilosc_zamowienia', '5;10'), ('t2_ilosc_przyjecia', '5;4'),"
				+ " ('t2_data_przyjecia', '2026-03-10;2026-03-10'), ('t2_numer_pz_sap', ';'), ('t2_numer_mpk_zamowienia', 'MPK1;MPK1'),"
				+ " ('t2_cena_jednostkowa_sap', '2;3'), ('t2_waluta', 'PLN;PLN'), ('t2_wartosc', '10;12'), ('t2_dostawca_sap', 'Dost;Dost'),"
				+ " ('t2_nip_dostawcy_sap', '1;1'), ('t2_numer_dostawcy_sap', 'D1;D1'), ('t2_akceptujacy_rozbieznosc_login', ';'),"
				+ " ('t2_akceptujacy_rozbieznosc', ';'), ('t2_akceptacja_rozbieznosci', ';'),"
				+ " ('t2_typ_przyjecia', 'Przyjęcie całkowite;Przyjęcie cząstkowe'), ('t2_rok_przyjecia', ';')) AS t(n, v);");
	}

	@Test
	public void postsTheReceiptAndSplitsThePartlyReceivedLine() throws Exception {
		// Line one receives its full 5 of 5, while line two receives only 4 of 10 and is typed as
		// a partial receipt.
		load("epz_p1", "SZT;KG");

		host("app", P0039ExportPzToSap.class.getName(), "epz_p1", "epz_p1_a");

		Map<String, Object> process = processVariables("epz_p1");
		assertEquals("KOLEJNE PRZYJECIE", process.get("dzialanie"));
		// Splitting with limit -1 keeps the trailing empty entry of the added third line, so pz
		// has three entries.
		String[] pz = ((String) process.get("t2_numer_pz_sap")).split(";", -1);
		// Both posted lines share one ten-digit document number, and the added line has none yet.
		assertTrue(pz[0], pz[0].matches("50\\d{8}") && pz[1].equals(pz[0]) && pz[2].isEmpty());
		assertEquals("2026;2026;", process.get("t2_rok_przyjecia"));
		assertEquals("Przyjęto całkowicie;Przyjęto częściowo;Oczekiwanie na przyjęcie", process.get("t2_status_linii"));
		// The remainder of line two, 10 - 4 = 6, becomes the third line's ordered quantity. It is
		// written as 6.0, while the first two keep their original text.
		assertEquals("5;10;6.0", process.get("t2_ilosc_zamowienia"));
		assertTrue(comments("epz_p1"), comments("epz_p1").contains("Nr dokumentu PZ: " + pz[0]));
	}

	@Test
	public void anEmptyUnitFailsTheExportWithSapsMessage() throws Exception {
		// The first line's unit is empty.
		load("epz_p2", ";KG");

		host("app", P0039ExportPzToSap.class.getName(), "epz_p2", "epz_p2_a");

		Map<String, Object> process = processVariables("epz_p2");
		assertEquals("BLAD EKSPORTU", process.get("dzialanie"));
		assertEquals("Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie", process.get("t2_status_linii"));
		String comments = comments("epz_p2");
		// The comment is expected to name the unit field and to state that no document number came
		// back.
		assertTrue(comments, comments.contains("Jedn") && comments.contains("Brak informacji zwrotnej z SAP z numerem PZ"));
	}
}
