package com.talrarex.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** Each validator as the form runs it when the user presses an action button: good input, and one mistake it checks for. */
public class FormValidatorsTest extends HostTestSupport {

	private static final String P0039 = "com.talrarex.util.extension.P0039.";
	private static final String AGRI = "com.valdador.pwfl.util.extension.agri.";

	/** An open activity activated at 10:00 with one process variable and, if given, a comment written at commentTime. */
	private void activity(String id, String definition, String variable, String value, String commentTime)
			throws Exception {
		// Everything for the id is deleted first, so a test can call this again with the same id
		// and other values. MERGE lets every call add fv_jan. The comment time is stored as epoch
		// milliseconds in the JVM's default time zone, to be compared with Activated.
		sql("DELETE FROM ProcessVariables WHERE ProcessId = '" + id + "';"
				+ "DELETE FROM Activities WHERE ProcessId = '" + id + "';"
				+ "DELETE FROM Processes WHERE Id = '" + id + "';"
				+ "DELETE FROM pm_activitycomments WHERE processId = '" + id + "';"
				+ "MERGE INTO UserTable (userid) KEY (userid) VALUES ('fv_jan');"
				+ "INSERT INTO Processes (Id, Name, State) VALUES ('" + id + "', 'proces', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State, Activated) VALUES ('"
				+ id + "_a', '" + id + "', '" + definition + "', 'zadanie', '1000001', '2024-01-01 10:00:00');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', '" + variable
				+ "', '" + value + "');"
				+ (commentTime == null ? "" : "INSERT INTO pm_activitycomments (processId, activityId, userid, "
						+ "activity_comment, timestamp) VALUES ('" + id + "', '" + id + "_a', 'fv_jan', 'uwaga', "
						+ java.sql.Timestamp.valueOf(commentTime).getTime() + ");"));
	}

	private String validate(String validator, String id, String action, String... values) throws Exception {
		// There are seven fixed arguments, followed by the field=value pairs the form would post.
		// head must keep seven entries to fit the array.
		String[] args = new String[7 + values.length];
		String[] head = { "validate", validator, id, id + "_a", action, "--user", "fv_jan" };
		System.arraycopy(head, 0, args, 0, head.length);
		System.arraycopy(values, 0, args, head.length, values.length);
		return host(args);
	}

	@Test
	public void przyjeciaSendsToTheAdministratorOnlyAfterAnExportError() throws Exception {
		activity("fv_pz1", "przyjecie", "dzialanie", "BLAD EKSPORTU", null);
		// The stored variable says BLAD EKSPORTU, so act2 passes. The posted dzialanie=OK takes
		// its place and is refused.
		assertEquals("no errors\n", validate(P0039 + "przyjecia.validators.PrzyjeciaValidator", "fv_pz1", "act2"));

		String out = validate(P0039 + "przyjecia.validators.PrzyjeciaValidator", "fv_pz1", "act2", "dzialanie=OK");
		assertTrue(out, out.startsWith("global: Zadanie można przesłać do Administratora"));
	}

	@Test
	public void przyjeciaAcceptsAPartialReceiptOfLessThanTheOrderedQuantity() throws Exception {
		activity("fv_pz3", "przyjecie", "numer_zamowienia", "ZAM1", null);
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, ilosc, jednostka, wartosc_netto) VALUES ('ZAM1', '10', '10', 'SZT', '50');");
		String[] line = { "t2_numer_zapotrzebowania_sap=Z1", "t2_numer_pozycji_sap=1", "t2_numer_pz_sap=", "t2_rok_przyjecia=",
				"t2_status_linii=Oczekiwanie na przyjęcie", "t2_ilosc_zamowienia=10", "t2_jednostka_zamowienia=SZT",
				"t2_numer_mpk_zamowienia=MPK1", "t2_cena_jednostkowa_sap=5", "t2_dostawca_sap=D", "t2_nip_dostawcy_sap=1",
				"t2_numer_dostawcy_sap=D1", "t2_ilosc_przyjecia=4", "t2_wartosc=20", "t2_data_przyjecia=2024-01-02",
				"t2_typ_przyjecia=Przyjęcie cząstkowe", "t2_numer_linii_zamowienia_sap=10" };
		assertEquals("no errors\n", validate(P0039 + "przyjecia.validators.PrzyjeciaValidator", "fv_pz3", "act1", line));

		// Index 12 is t2_ilosc_przyjecia. A value of 10 equals the ordered 10, but a partial
		// receipt must be less.
		line[12] = "t2_ilosc_przyjecia=10";
		String out = validate(P0039 + "przyjecia.validators.PrzyjeciaValidator", "fv_pz3", "act1", line);
		assertEquals("global: Ilość przyjęcia cząstkowego w linii 1 musi być mniejsza niż ilość z zamówienia.\nerrors=1\n", out);
	}

	@Test
	public void agriPrzyjeciaSendsToTheAdministratorOnlyAfterAnExportError() throws Exception {
		// The agri validator keeps the same rule: a stored OK is refused, and a posted BLAD
		// EKSPORTU passes.
		activity("fv_pz2", "przyjecie", "dzialanie", "OK", null);
		String out = validate(AGRI + "przyjecia.validators.PrzyjeciaValidator", "fv_pz2", "act2");
		assertTrue(out, out.startsWith("global: Zadanie można przesłać do Administratora") && out.endsWith("errors=1\n"));

		assertEquals("no errors\n", validate(AGRI + "przyjecia.validators.PrzyjeciaValidator", "fv_pz2", "act2",
				"dzialanie=BLAD EKSPORTU"));
	}

	@Test
	public void agriPrzyjeciaAcceptsALineLeftOutWithoutADate() throws Exception {
		activity("fv_pz4", "przyjecie", "numer_zamowienia", "ZAM2", null);
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, ilosc, jednostka, wartosc_netto) VALUES"
				+ " ('ZAM2', '10', '10', 'SZT', '50'), ('ZAM2', '20', '4', 'KG', '8');");
		// Line values are separated by ';'. The second line has no quantity, value, date or
		// receipt type, and counts as left out.
		String[] lines = { "t2_numer_zapotrzebowania_sap=Z1;Z1", "t2_numer_pozycji_sap=1;2", "t2_numer_pz_sap=;", "t2_rok_przyjecia=;",
				"t2_status_linii=Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie", "t2_ilosc_zamowienia=10;4",
				"t2_jednostka_zamowienia=SZT;KG", "t2_numer_mpk_zamowienia=MPK1;MPK1", "t2_cena_jednostkowa_sap=5;2",
				"t2_dostawca_sap=D;D", "t2_nip_dostawcy_sap=1;1", "t2_numer_dostawcy_sap=D1;D1", "t2_ilosc_przyjecia=4;",
				"t2_wartosc=20;", "t2_data_przyjecia=2024-01-02;", "t2_typ_przyjecia=Przyjęcie cząstkowe;",
				"t2_numer_linii_zamowienia_sap=10;20" };
		assertEquals("no errors\n", validate(AGRI + "przyjecia.validators.PrzyjeciaValidator", "fv_pz4", "act1", lines));
	}

	@Test
	public void zapotrzebowaniaConsultationNeedsACommentWrittenOnThisVisit() throws Exception {
		// Activation is at 10:00. A comment at 11:00 counts, and one from the day before does not.
		activity("fv_z1", "konsultacja", "opis", "x", "2024-01-01 11:00:00");
		assertEquals("no errors\n", validate(P0039 + "zapotrzebowania.validators.ZapotrzebowaniaValidator", "fv_z1", "act1"));

		activity("fv_z1", "konsultacja", "opis", "x", "2023-12-31 09:00:00");
		String out = validate(P0039 + "zapotrzebowania.validators.ZapotrzebowaniaValidator", "fv_z1", "act1");
		assertEquals("global: Proszę podać odpowiedź w postaci komentarza do zadania.\nerrors=1\n", out);
	}

	@Test
	public void agriZapotrzebowaniaConsultationNeedsAComment() throws Exception {
		activity("fv_z2", "konsultacja", "opis", "x", null);
		String out = validate(AGRI + "zapotrzebowania.validators.ZapotrzebowaniaValidator", "fv_z2", "act1");
		// The message has two spaces after 'podać', and the expected text must match it exactly.
		assertEquals("global: Proszę podać  odpowiedź w postaci komentarza do zadania.\nerrors=1\n", out);

		// A comment at 10:30, after activation, lets the action pass.
		activity("fv_z2", "konsultacja", "opis", "x", "2024-01-01 10:30:00");
		assertEquals("no errors\n", validate(AGRI + "zapotrzebowania.validators.ZapotrzebowaniaValidator", "fv_z2", "act1"));
	}

	@Test
	public void agriZapotrzebowaniaChecksTheSupplierAgainstSapOnlyWhenItHasASapNumber() throws Exception {
		activity("fv_z3", "tworzenie", "zapotrzebowanie_awaryjne", "NIE", null);
		sql("INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, nazwa, nip, ulica, miasto, kod_pocztowy, kraj)"
				+ " VALUES ('fv_K1', 'Rolnik', '777', 'Polna 1', 'Kalisz', '62-800', 'PL');");
		// Index 10 is numer_dostawcy_sap. When it is blank, no SAP check is made. With fv_K1, the
		// posted name 'Rolnik Sp' differs from the stored 'Rolnik', while the NIP and address
		// match.
		String[] request = { "t1_opis_pozycji=Pasza", "t1_indeks=M1", "t1_jednostka=KG", "t1_ilosc=2", "t1_numer=MPK1",
				"t1_typ_dekretacji=K", "t1_szacunkowa_cena_jednostkowa=5", "t1_szacunkowa_wartosc=10", "t1_data_dostawy=2024-02-01",
				"t1_grupa_dekretacji=MPK", "numer_dostawcy_sap=", "nip_dostawcy=777", "nazwa_dostawcy=Rolnik Sp",
				"ulica=Polna 1", "miasto=Kalisz", "kod_pocztowy=62-800", "kraj=PL" };
		assertEquals("no errors\n", validate(AGRI + "zapotrzebowania.validators.ZapotrzebowaniaValidator", "fv_z3", "act1", request));

		request[10] = "numer_dostawcy_sap=fv_K1";
		String out = validate(AGRI + "zapotrzebowania.validators.ZapotrzebowaniaValidator", "fv_z3", "act1", request);
		assertTrue(out, out.startsWith("global: Wprowadzone dane dla dostawcy o numerze fv_K1 są nieprawidłowe"));
	}

	@Test
	public void fakturyConsultationNeedsTheBusinessUnitAndAComment() throws Exception {
		// The stored business unit is empty and a comment exists, so the field error comes first.
		// Posting JG1 clears it.
		activity("fv_f1", "rejestracja", "jednostka_gospodarcza", "", "2024-01-01 11:00:00");
		String out = validate(P0039 + "faktury.validators.FakturyValidator", "fv_f1", "act2");
		assertTrue(out, out.startsWith("field jednostka_gospodarcza: Proszę uzupełnić pole Jednostka gospodarcza"));

		assertEquals("no errors\n", validate(P0039 + "faktury.validators.FakturyValidator", "fv_f1", "act2",
				"jednostka_gospodarcza=JG1"));
	}

	@Test
	public void agriFakturyConsultationNeedsTheBusinessUnitAndAComment() throws Exception {
		// Here the unit is set but no comment exists, so the global message comes back. Posting
		// the field empty gives the field error first.
		activity("fv_f2", "rejestracja", "jednostka_gospodarcza", "JG1", null);
		String out = validate(AGRI + "faktury.validators.FakturyValidator", "fv_f2", "act2");
		assertEquals("global: Proszę podać zapytanie w postaci komentarza do zadania\nerrors=1\n", out);

		out = validate(AGRI + "faktury.validators.FakturyValidator", "fv_f2", "act2", "jednostka_gospodarcza=");
		assertTrue(out, out.startsWith("field jednostka_gospodarcza:"));
	}
}
