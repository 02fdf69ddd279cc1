/*
 * Runs P0039CheckMpkChanges on a cash invoice whose two lines sit on cost centres with different
 * owners, and checks who is asked to accept, the per-line statuses and when acceptance ends.
 * invoice() seeds the owners, and each test varies the action and the answers already given in
 * t2_akcja.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** The acceptance of a cash invoice's lines by the owners of their cost centres. */
public class P0039CheckMpkChangesTest extends HostTestSupport {

	/** Cash invoice mc_p1 with lines on cost centres MC1 (owner mc_ala) and MC2 (owner mc_ola); the action and line answers as given. */
	static String invoice(String dzialanie, String akcje) {
		// Owners are linked indirectly: pm_cust_mpk.wlasciciel_id holds a user number such as
		// MC-01, which UserTable maps to the userid and the full name. Per-line lists keep line
		// order and are separated by ';'.
		return "INSERT INTO UserTable (userid, number, firstname, lastname) VALUES ('mc_ala', 'MC-01', 'Ala', 'Lis'), ('mc_ola', 'MC-02', 'Ola', 'Nowak');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) VALUES ('MC1', 'Biuro', 'MC-01'), ('MC2', 'Magazyn', 'MC-02');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('mc_p1', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('mc_a1', 'mc_p1', 'zmiany_mpk', 'Sprawdzenie zmian MPK', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('mc_p1', 't1_nr_zamowienia', ''), ('mc_p1', 'dzialanie', '" + dzialanie + "'),"
				+ " ('mc_p1', 'forma_platnosci', 'P'), ('mc_p1', 'osoba_odpowiedzialna_login', 'mc_jan'), ('mc_p1', 't2_nr_mpk', 'MC1;MC2'),"
				+ " ('mc_p1', 't2_akcja', '" + akcje + "'), ('mc_p1', 't2_akceptujacy_login', 'mc_ala;mc_ola'), ('mc_p1', 't2_status_linii', ';');";
	}

	@Test
	public void theFirstSendingAsksTheOwnersOfTheCostCentres() throws Exception {
		// With action PRZEKAZ and no answers yet, both owners are asked. Their logins and full
		// names are written one per line, and both logins go into the acceptor list.
		sql(invoice("PRZEKAZ", ";"));

		host("app", P0039CheckMpkChanges.class.getName(), "mc_p1", "mc_a1");

		Map<String, Object> process = processVariables("mc_p1");
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
		assertEquals("mc_ala;mc_ola", process.get("t2_akceptujacy_login"));
		assertEquals("Ala Lis;Ola Nowak", process.get("t2_akceptujacy"));
		assertEquals("mc_ala;mc_ola", process.get("osobyAkceptacjaFakturyGotowkowej"));
	}

	@Test
	public void aLineAddedAfterTheAcceptanceGoesToItsOwner() throws Exception {
		// A closed acceptance activity mc_akc in state 1000007 holds only line MC1, already
		// answered Potwierdzam and marked Zaakceptowana. The process now lists two lines, so MC2
		// was added after that acceptance.
		sql(invoice("PRZEKAZ", ";")
				+ "UPDATE ProcessVariables SET VarValue = 'Potwierdzam;' WHERE ProcessId = 'mc_p1' AND Name = 't2_akcja';"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('mc_p1', 'waluta', 'PLN'), ('mc_p1', 't2_indeks', 'M1;M2'),"
				+ " ('mc_p1', 't2_jednostka', 'SZT;SZT'), ('mc_p1', 't2_dekretacja', 'K;K'), ('mc_p1', 't2_ilosc_zafakturowana', '1;2'), ('mc_p1', 't2_wartosc', '10;20');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('mc_akc', 'mc_p1', 'akceptacja', 'Akceptacja faktury gotówkowej', '1000007');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('mc_akc', 't2_nr_mpk', 'MC1'), ('mc_akc', 't2_indeks', 'M1'),"
				+ " ('mc_akc', 't2_jednostka', 'SZT'), ('mc_akc', 't2_dekretacja', 'K'), ('mc_akc', 't2_ilosc_zafakturowana', '1'), ('mc_akc', 't2_wartosc', '10'),"
				+ " ('mc_akc', 't2_akceptujacy_login', 'mc_ala'), ('mc_akc', 't2_akcja', 'Potwierdzam'), ('mc_akc', 't2_status_linii', 'Zaakceptowana');");

		host("app", P0039CheckMpkChanges.class.getName(), "mc_p1", "mc_a1");

		Map<String, Object> process = processVariables("mc_p1");
		assertEquals("MC1;MC2", process.get("t2_nr_mpk"));
		assertEquals("Zaakceptowana;", process.get("t2_status_linii"));
		assertEquals("mc_ola", process.get("osobyAkceptacjaFakturyGotowkowej"));
	}

	@Test
	public void anUnansweredLineWaitsForItsOwnerOnly() throws Exception {
		sql(invoice("AKCEPTACJA", "Potwierdzam;"));

		host("app", P0039CheckMpkChanges.class.getName(), "mc_p1", "mc_a1");

		Map<String, Object> process = processVariables("mc_p1");
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
		assertEquals("Zaakceptowana;", process.get("t2_status_linii"));
		assertEquals("mc_ola", process.get("osobyAkceptacjaFakturyGotowkowej"));
	}

	@Test
	public void whenEveryLineIsAnsweredTheAcceptanceEnds() throws Exception {
		// Potwierdzam becomes Zaakceptowana and Odrzucam becomes Odrzucona. With no line left
		// open, acceptance ends, and czy_cokolwiek_zaakceptowano is Tak, with one of the two lines
		// accepted.
		sql(invoice("AKCEPTACJA", "Potwierdzam;Odrzucam"));

		host("app", P0039CheckMpkChanges.class.getName(), "mc_p1", "mc_a1");

		Map<String, Object> process = processVariables("mc_p1");
		assertEquals("KONIEC AKCEPTACJI", process.get("dzialanie"));
		assertEquals("Zaakceptowana;Odrzucona", process.get("t2_status_linii"));
		assertEquals("Tak", process.get("czy_cokolwiek_zaakceptowano"));
	}
}
