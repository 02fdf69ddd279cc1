/*
 * Runs P0039CheckAcceptationRozbieznosci on a seeded invoice process and checks the next action it
 * picks, who must accept and the per-line statuses. A further test checks the comment written for
 * an action the class does not handle. Each test builds the same invoice through invoice(),
 * varying only the action and the old net values of the lines.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** Who must accept the explanation of a discrepancy SAP reported: the owners of the cost centres of the changed lines. */
public class P0039CheckAcceptationRozbieznosciTest extends HostTestSupport {

	/** Invoice ra_p1 (net 300.00) with discrepancy lines on RA1 (owner ra_ala, unchanged) and RA2 (owner ra_ola, 150 now 120). */
	static String invoice(String dzialanie, String wartosciLinii) {
		// Every t4_ variable holds the two lines separated by ';'. The new net values are always
		// 100;120, so the wartosciLinii argument alone decides which lines changed.
		return "INSERT INTO UserTable (userid, number, firstname, lastname) VALUES ('ra_ala', 'RA-01', 'Ala', 'Lis'), ('ra_ola', 'RA-02', 'Ola', 'Nowak');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) VALUES ('RA1', 'Biuro', 'RA-01'), ('RA2', 'Magazyn', 'RA-02');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('ra_p1', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('ra_a1', 'ra_p1', 'sprawdz', 'Sprawdzenie akceptacji', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES ('ra_p1', 'wartosc_netto', '300.0', 'Double');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('ra_p1', 't1_nr_zamowienia', ''), ('ra_p1', 'dzialanie', '" + dzialanie + "'),"
				+ " ('ra_p1', 'czyNowaRozbieznosc', 'Tak'), ('ra_p1', 'linia_nowego_zamowienia', ''), ('ra_p1', 't4_numer_mpk', 'RA1;RA2'),"
				+ " ('ra_p1', 't4_dekretacja', 'K;K'), ('ra_p1', 't4_status_linii', ';'), ('ra_p1', 't4_ilosc', '1;1'), ('ra_p1', 't4_nowa_ilosc', '1;1'),"
				+ " ('ra_p1', 't4_wartosc_netto', '" + wartosciLinii + "'), ('ra_p1', 't4_nowa_wartosc_netto', '100;120'),"
				+ " ('ra_p1', 't4_kod_podatku', 'A1;A1'), ('ra_p1', 't4_nowy_kod_podatku', 'A1;A1');";
	}

	@Test
	public void onlyTheOwnerOfAChangedLineMustAccept() throws Exception {
		sql(invoice("AKCEPTACJA", "100;150"));

		host("app", P0039CheckAcceptationRozbieznosci.class.getName(), "ra_p1", "ra_a1");

		Map<String, Object> process = processVariables("ra_p1");
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
		assertEquals("ra_ola", process.get("osobyAkceptacjaFakturyGotowkowej"));
		assertEquals("ra_ala;ra_ola", process.get("t4_akceptujacy_login"));
		assertEquals("Zaakceptowana;", process.get("t4_status_linii"));
	}

	@Test
	public void linesCoveringTheInvoiceNeedNoAcceptance() throws Exception {
		sql(invoice("AKCEPTACJA", "100;200"));

		host("app", P0039CheckAcceptationRozbieznosci.class.getName(), "ra_p1", "ra_a1");

		assertEquals("KONIEC AKCEPTACJI", processVariables("ra_p1").get("dzialanie"));
	}

	@Test
	public void anUnknownActionIsReportedInTheComments() throws Exception {
		// COFNIJ is not among the handled actions, and the expected comment quotes the action name
		// in double quotes.
		sql(invoice("COFNIJ", "100;150"));

		host("app", P0039CheckAcceptationRozbieznosci.class.getName(), "ra_p1", "ra_a1");

		String comments = comments("ra_p1");
		assertTrue(comments, comments.contains("Działanie \"COFNIJ\" nie zostało przewidziane w metodzie!"));
	}
}
