/*
 * Tests CheckMpkChanges, run at the modification step of a request that was already accepted. The
 * process variables and the acceptance activity hold the lines as they were accepted. The
 * modification activity holds the cost centres (t1_numer) and currency as the user left them. A
 * line whose cost centre changed goes to that centre's owner for acceptance again. A changed
 * currency sends every decided line back, while unchanged lines keep their decisions.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class CheckMpkChangesTest extends HostTestSupport {

	/**
	 * A request modified after its acceptance: two lines on cost centre CMC-MPK1 (owned by Marek), the first
	 * accepted, the second rejected. The acceptance activity holds the lines as they were, the modification
	 * activity the lines (t1_numer) and currency as the user left them.
	 */
	private void modified(String id, String numery, String waluta) throws Exception {
		// Activity ids are derived from the process id, so each test gets its own pair.
		String before = id + "_akc";
		String after = id + "_mod";
		// Cost-centre owners are linked through UserTable.number: CMC-MPK1 belongs to CMC-2
		// (Marek) and CMC-MPK2 to CMC-3 (Olga). t1_dekretacja starts as ';', two empty entries.
		// Only t1_numer and waluta are put on the modification activity.
		sql("MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('cmc_jan', 'CMC-1', 'Jan', 'Kowal');"
				+ "MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('cmc_marek', 'CMC-2', 'Marek', 'Wiśniewski');"
				+ "MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('cmc_olga', 'CMC-3', 'Olga', 'Lis');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) VALUES ('CMC-MPK1', 'Warsztat', 'CMC-2'), ('CMC-MPK2', 'Magazyn', 'CMC-3');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + id + "', 'Agri_zapotrzebowania', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES"
				+ " ('" + before + "', '" + id + "', 'akceptacja', 'Akceptacja zgłoszenia zapotrzebowania', '1000007'),"
				+ " ('" + after + "', '" + id + "', 'sprawdzenie_zmian', 'Sprawdzenie zmian', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', 'etap', 'MODYFIKACJA'),"
				+ " ('" + id + "', 'tworzacy_zapotrzebowanie_login', 'cmc_jan'), ('" + id + "', 'zapotrzebowanie_dla_login', 'cmc_jan'),"
				+ " ('" + id + "', 'waluta', 'PLN'), ('" + id + "', 't1_opis_pozycji', 'Rękawice;Smar'), ('" + id + "', 't1_indeks', 'M1;M2'),"
				+ " ('" + id + "', 't1_jednostka', 'SZT;KG'), ('" + id + "', 't1_ilosc', '2;5'), ('" + id + "', 't1_szacunkowa_cena_jednostkowa', '10;20'),"
				+ " ('" + id + "', 't1_szacunkowa_wartosc', '20;100'), ('" + id + "', 't1_akceptujacy_login', 'cmc_marek;cmc_marek'),"
				+ " ('" + id + "', 't1_akceptujacy', 'Marek Wiśniewski;Marek Wiśniewski'), ('" + id + "', 't1_akceptacja', 'Akceptuję;Odrzucam'),"
				+ " ('" + id + "', 't1_status_linii', 'Zaakceptowana;Odrzucona'), ('" + id + "', 't1_numer', 'CMC-MPK1;CMC-MPK1'),"
				+ " ('" + id + "', 't1_typ_dekretacji', 'K;K'), ('" + id + "', 't1_grupa_dekretacji', 'MPK;MPK'),"
				+ " ('" + id + "', 't1_data_dostawy', '2026-05-04;2026-05-11'), ('" + id + "', 't1_dekretacja', ';');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('" + after + "', 't1_numer', '" + numery + "'),"
				+ " ('" + after + "', 'waluta', '" + waluta + "');");
	}

	@Test
	public void aChangedLineGoesToTheOwnerOfItsNewCostCentreAndTheOtherKeepsItsAcceptance() throws Exception {
		// The second line moves from CMC-MPK1 to CMC-MPK2, and the currency stays PLN. That line
		// was rejected before.
		modified("cmc_p1", "CMC-MPK1;CMC-MPK2", "PLN");
		// The acceptance and modification activities get different t1_dekretacja values for the
		// first line (Warsztat and Hala), which shows where the result comes from.
		sql("INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('cmc_p1_akc', 't1_dekretacja', 'Warsztat;Warsztat'),"
				+ " ('cmc_p1_mod', 't1_dekretacja', 'Hala;Magazyn');");

		host("app", CheckMpkChanges.class.getName(), "cmc_p1", "cmc_p1_mod");

		Map<String, Object> process = processVariables("cmc_p1");
		assertEquals("CMC-MPK1;CMC-MPK2", process.get("t1_numer"));
		// Only the moved line gets a new acceptor, the owner of CMC-MPK2.
		assertEquals("cmc_marek;cmc_olga", process.get("t1_akceptujacy_login"));
		assertEquals("Marek Wiśniewski;Olga Lis", process.get("t1_akceptujacy"));
		// The moved line's decision is cleared, while the first line keeps its Akceptuję.
		assertEquals("Akceptuję;", process.get("t1_akceptacja"));
		assertEquals("Zaakceptowana;Do akceptacji", process.get("t1_status_linii"));
		// The unchanged first line keeps the acceptance-time value Warsztat rather than the
		// modified Hala. The moved line takes Magazyn.
		assertEquals("Warsztat;Magazyn", process.get("t1_dekretacja"));
		// The stage stays MODYFIKACJA.
		assertEquals("MODYFIKACJA", process.get("etap"));
	}

	@Test
	public void anotherCurrencySendsEveryDecidedLineBackForAcceptance() throws Exception {
		// The cost centres are as accepted, and only the currency changes from PLN to EUR.
		modified("cmc_p2", "CMC-MPK1;CMC-MPK1", "EUR");

		host("app", CheckMpkChanges.class.getName(), "cmc_p2", "cmc_p2_mod");

		Map<String, Object> process = processVariables("cmc_p2");
		// Both decisions are cleared, including the rejection.
		assertEquals(";", process.get("t1_akceptacja"));
		assertEquals("Do akceptacji;Do akceptacji", process.get("t1_status_linii"));
		// The acceptors stay as they were, because no cost centre changed.
		assertEquals("cmc_marek;cmc_marek", process.get("t1_akceptujacy_login"));
	}
}
