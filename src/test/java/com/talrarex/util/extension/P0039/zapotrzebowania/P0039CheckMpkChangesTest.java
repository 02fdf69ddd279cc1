/*
 * Tests P0039CheckMpkChanges by comparing two copies of a request. The first is the request as
 * accepted, stored as variables of the 'akceptacja' activity; the second is the request after
 * edits, stored as process variables. load writes the same 'before' pairs to both places, then
 * applies an UPDATE with a CASE on Name, so each test edits only the variables it names. The
 * expectations cover two cases: a single edited line being reset to 'Do akceptacji' and handed to
 * the current MPK owner, and a currency change clearing every decision.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039CheckMpkChangesTest extends HostTestSupport {

	/** The request as the owner accepted it (the acceptance activity) and as it is after the edit (the process). */
	private void load(String processId, String editedVariables) throws Exception {
		// before describes two lines whose quantities and values agree (2*5=10, 1*50=50). An edit
		// to a quantity therefore changes the value with it, as the first test does with 3*50=150.
		String before = "('waluta', 'PLN'), ('t1_opis_pozycji', 'Papier;Toner'), ('t1_indeks', 'M1;M2'), ('t1_jednostka', 'SZT;SZT'),"
				+ " ('t1_ilosc', '2;1'), ('t1_nr_mpk', 'CMC1;CMC1'), ('t1_szacunkowa_cena_jednostkowa', '5;50'), ('t1_szacunkowa_wartosc', '10;50'),"
				+ " ('t1_akceptujacy_login', 'cmc_anna;cmc_anna'), ('t1_akceptujacy', 'Anna Nowak;Anna Nowak'), ('t1_akceptacja', 'Akceptuję;Odrzucam'),"
				+ " ('t1_status_linii', 'Zaakceptowana;Odrzucona')";
		// CMC1 now belongs to the user with number CMC-2, while the 'before' values name a
		// different accepter. The tests rely on this: a re-sent line picks up the current owner,
		// and an untouched line keeps its old one.
		sql("MERGE INTO UserTable (userid, number, firstname, lastname) KEY (userid) VALUES ('cmc_olek', 'CMC-2', 'Olek', 'Lis');"
				+ "INSERT INTO pm_cust_mpk (nr_mpk, nazwa, wlasciciel_id) VALUES ('CMC1', 'Biuro', 'CMC-2');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + processId + "', 'Animex_zapotrzebowania', 'ax_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES"
				+ " ('" + processId + "_akc', '" + processId + "', 'akceptacja', 'Akceptacja zgłoszenia zapotrzebowania', '1000007'),"
				+ " ('" + processId + "_a', '" + processId + "', 'sprawdz_zmiany', 'Sprawdzenie zmian', '1000001');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) SELECT '" + processId + "_akc', n, v FROM (VALUES " + before + ") AS t(n, v);"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) SELECT '" + processId + "', n, v FROM (VALUES " + before + ","
				+ " ('etap', 'MODYFIKACJA'), ('tworzacy_zapotrzebowanie_login', 'cmc_jan'), ('zapotrzebowanie_dla_login', 'cmc_jan')) AS t(n, v);"
				+ "UPDATE ProcessVariables SET VarValue = CASE Name " + editedVariables + " ELSE VarValue END WHERE ProcessId = '" + processId + "';");
	}

	@Test
	public void sendsOnlyTheEditedLineBackToItsMpkOwner() throws Exception {
		// Only the second line changes: its quantity goes from 1 to 3 and its value from 50 to
		// 150.
		load("cmc_p1", "WHEN 't1_ilosc' THEN '2;3' WHEN 't1_szacunkowa_wartosc' THEN '10;150'");

		host("app", P0039CheckMpkChanges.class.getName(), "cmc_p1", "cmc_p1_a");

		Map<String, Object> process = processVariables("cmc_p1");
		assertEquals("Zaakceptowana;Do akceptacji", process.get("t1_status_linii"));
		// The edited line's decision is cleared and the untouched line keeps 'Akceptuję', which
		// leaves an empty last element after the ';'.
		assertEquals("Akceptuję;", process.get("t1_akceptacja"));
		assertEquals("cmc_anna;cmc_olek", process.get("t1_akceptujacy_login"));
		assertEquals("Anna Nowak;Olek Lis", process.get("t1_akceptujacy"));
		assertEquals("2;3", process.get("t1_ilosc"));
		assertEquals("MODYFIKACJA", process.get("etap"));
	}

	@Test
	public void aNewCurrencyAsksForEveryDecisionAgain() throws Exception {
		load("cmc_p2", "WHEN 'waluta' THEN 'EUR'");

		host("app", P0039CheckMpkChanges.class.getName(), "cmc_p2", "cmc_p2_a");

		Map<String, Object> process = processVariables("cmc_p2");
		// A currency change concerns the whole request, so both decisions are blanked and only the
		// separator remains for the two lines.
		assertEquals(";", process.get("t1_akceptacja"));
		assertEquals("Do akceptacji;Do akceptacji", process.get("t1_status_linii"));
	}
}
