/*
 * Each test loads its endpoint's rows and, through both, calls the endpoint on the two
 * controllers. Both answers are parsed with Gson into plain maps, lists, strings, Double and
 * Boolean, and the test fails if they differ. The superclass empties the database before every
 * test, so each test loads only its own rows. sqlForBoth writes the per-definition index rows, and
 * the few tests whose answers differ by definition call each prefix directly with get.
 */
package com.valdador.pwfl.servlet.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;
import org.junit.Test;

import com.google.gson.Gson;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.host.WebTestSupport;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Every endpoint of both invoice controllers: P0039's under /custom/faktury and agri's under
 * /custom/faktury_agri. The twins take the same path; where they read their own process index
 * (pm_idx_ax_fakt, pm_idx_agri_fakt) the rows go into both.
 */
public class FakturyControllerTest extends WebTestSupport {

	/**
	 * PREFIXES and DEFINITIONS are paired by index, which checkIfKorektaExist and findDuplicates
	 * rely on.
	 */
	private static final String[] PREFIXES = { "/custom/faktury/", "/custom/faktury_agri/" };
	private static final String[] DEFINITIONS = { "ax_fakt", "agri_fakt" };

	/** The answer of both controllers; both must give the same one. */
	private Object both(String endpoint, String... params) throws Exception {
		List<Object> answers = new ArrayList<Object>();
		for (String prefix : PREFIXES) {
			answers.add(new Gson().fromJson(get(prefix + endpoint, params), Object.class));
		}
		// The endpoint name is the assertion message, so a mismatch shows which endpoint the
		// controllers disagree on; the first answer is returned.
		assertEquals(endpoint, answers.get(0), answers.get(1));
		return answers.get(0);
	}

	private Object value(String key, String endpoint, String... params) throws Exception {
		// Casts to Map, so it only suits endpoints that answer with a JSON object.
		return ((Map<?, ?>) both(endpoint, params)).get(key);
	}

	/** The same script for each invoice process definition, with @ standing for it. */
	private void sqlForBoth(String script) throws Exception {
		for (String definition : DEFINITIONS) {
			// Every @ is replaced, table name and ids alike, so on the first pass pm_idx_@ and
			// 'fk_@_k' become pm_idx_ax_fakt and 'fk_ax_fakt_k'.
			sql(script.replace("@", definition));
		}
	}

	@Test
	public void checkBarcodeAndOrganization() throws Exception {
		sql("INSERT INTO pm_cust_jednostki VALUES ('fk_J1', 'Q', 'Jednostka');");
		// The two barcodes differ only in their second letter: Q, stored for fk_J1, is expected to
		// pass and Z to fail.
		assertEquals(true, value("message", "CheckBarcodeAndOrganization", "kod", "PQ000123", "jednostka", "fk_J1"));
		assertEquals(false, value("message", "CheckBarcodeAndOrganization", "kod", "PZ000123", "jednostka", "fk_J1"));
	}

	@Test
	public void checkIfCountryIsInUe() throws Exception {
		// MERGE ... KEY inserts the virtual table and column or updates them if present. Record
		// 7301 holds FK in kol_kraj, so FK is expected to be found and US not.
		sql("MERGE INTO pm_vtables (name) KEY (name) VALUES ('tab_kraje_ue');"
				+ "MERGE INTO pm_vcolumns (tablename, name) KEY (tablename, name) VALUES ('tab_kraje_ue', 'kol_kraj');"
				+ "INSERT INTO pm_vrecords (id, tablename) VALUES (7301, 'tab_kraje_ue');"
				+ "INSERT INTO pm_vvalues (recordid, columnname, cellvalue) VALUES (7301, 'kol_kraj', 'FK');");
		assertEquals(true, value("message", "CheckIfCountryIsInUe", "kraj", "FK"));
		assertEquals(false, value("message", "CheckIfCountryIsInUe", "kraj", "US"));
	}

	@Test
	public void checkIfKorektaExist() throws Exception {
		sqlForBoth("INSERT INTO pm_idx_@ (processId, id_dokumentu, typ_faktury, nr_faktury, nr_dostawcy_sap)"
				+ " VALUES ('fk_@_k', 'DOK-@', 'korekta', 'fk/K/1', 'fk_D1');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('fk_@_k_a', 'fk_@_k', 'rejestracja', '1000001');");
		// Each controller answers with the document id from its own index, DOK-ax_fakt or
		// DOK-agri_fakt, so both cannot be used. Asking from another activity finds the
		// correction, while asking from the correction's own activity gives an empty message.
		for (int i = 0; i < 2; i++) {
			assertEquals("{\"message\":\"DOK-" + DEFINITIONS[i] + "\"}",
					get(PREFIXES[i] + "CheckIfKorektaExist", "activityId", "fk_inne", "numer", "fk/K/1", "dostawca", "fk_D1"));
			assertEquals("{\"message\":\"\"}", get(PREFIXES[i] + "CheckIfKorektaExist", "activityId", "fk_" + DEFINITIONS[i] + "_k_a",
					"numer", "fk/K/1", "dostawca", "fk_D1"));
		}
	}

	@Test
	public void checkInvoiceInSap() throws Exception {
		sql("INSERT INTO pm_cust_fakt_naglowek (nr_faktury_sap, rok_fiskalny, status) VALUES ('fk_S1', '2024', '98'), ('fk_S2', '2024', '10');");
		assertEquals(true, value("message", "CheckInvoiceInSap", "numer", "fk_S1", "rok", "2024"));
		assertEquals(false, value("message", "CheckInvoiceInSap", "numer", "fk_S2", "rok", "2024"));
	}

	@Test
	public void checkInvoiceStatusInSap() throws Exception {
		sql("INSERT INTO pm_cust_fakt_naglowek (nr_faktury_sap, rok_fiskalny, status) VALUES ('fk_S3', '2024', '99'), ('fk_S4', '2024', '98');");
		// The index maps document ids to nr_faktury_sap values, so fk_DOK3 leads to fk_S3. Here
		// status 99 is expected true and 98 false, whereas CheckInvoiceInSap answered true for 98.
		sqlForBoth("INSERT INTO pm_idx_@ (processId, id_dokumentu, nr_faktury_sap) VALUES ('fk_@_s3', 'fk_DOK3', 'fk_S3'), ('fk_@_s4', 'fk_DOK4', 'fk_S4');");
		assertEquals(true, value("message", "CheckInvoiceStatusInSap", "numer", "fk_DOK3"));
		assertEquals(false, value("message", "CheckInvoiceStatusInSap", "numer", "fk_DOK4"));
	}

	@Test
	public void checkWartoscZamowien() throws Exception {
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, kwota_zaliczki) VALUES ('fk_Z1', '10', '500,00'), ('fk_Z2', '10', NULL);");
		sqlForBoth("INSERT INTO pm_idx_@ (processId, wybor_procesu, t1_nr_zamowienia, wartosc_netto, status_procesu) VALUES"
				+ " ('fk_@_w1', 'Wniosek o zapłacenie zaliczki', 'fk_Z1', 300, 'W toku'),"
				+ " ('fk_@_w2', 'Wniosek o zapłacenie zaliczki', 'fk_Z1', 900, 'Anulowano');");
		// request[1] is the order and request[3] the amount, and each change carries over to the
		// next call. Only the 300 in progress counts against the 500,00 of fk_Z1, not the
		// cancelled 900: 500 - 300 = 200, so 200 fits and 200.01 does not.
		String[] request = { "numer", "fk_Z1", "kwota", "200", "proces", "zaliczka", "processid", "fk_biezacy" };
		assertEquals("TRUE", value("wartosc", "CheckWartoscZamowien", request));
		request[3] = "200.01";
		assertEquals("FALSE", value("wartosc", "CheckWartoscZamowien", request));
		request[1] = "fk_Z2";
		// fk_Z2 has no advance amount, which gives EMPTY; more than one order in the ;-separated
		// list gives CANNOT.
		assertEquals("EMPTY", value("wartosc", "CheckWartoscZamowien", request));
		request[1] = "fk_Z1;fk_Z2";
		assertEquals("CANNOT", value("wartosc", "CheckWartoscZamowien", request));
	}

	@Test
	public void checkZnacznikZamowien() throws Exception {
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, zaliczka) VALUES ('fk_Z3', 'M'), ('fk_Z4', 'N');");
		// fk_Z3 carries M and fk_Z4 carries N. With typ one the list passes only once fk_Z3 is in
		// it, and with typ all the mixed list fails.
		assertEquals("TRUE", value("message", "CheckZnacznikZamowien", "numerzamowien", "fk_Z4;fk_Z3", "typ", "one"));
		assertEquals("FALSE", value("message", "CheckZnacznikZamowien", "numerzamowien", "fk_Z4", "typ", "one"));
		assertEquals("FALSE", value("message", "CheckZnacznikZamowien", "numerzamowien", "fk_Z4;fk_Z3", "typ", "all"));
	}

	@Test
	public void copyInvoiceNumber() throws Exception {
		// The key of the answer is expected to be the value passed as desination.
		assertEquals("FV/7/2024", value("nr_faktury", "CopyInvoiceNumber", "pelnynumerfaktury", "FV/7/2024", "desination", "nr_faktury"));
	}

	@Test
	public void findContractor() throws Exception {
		sql("INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, nazwa, nip, miasto, kod_pocztowy, ulica, kraj)"
				+ " VALUES ('fk_K1', 'Agro Sp. z o.o.', '5260001122', 'Kraków', '30-001', 'Polna 1', 'PL');"
				+ "MERGE INTO pm_vtables (name) KEY (name) VALUES ('tab_dostawca_jednorazowy');"
				+ "MERGE INTO pm_vcolumns (tablename, name) KEY (tablename, name) VALUES ('tab_dostawca_jednorazowy', 'kol_numer');"
				+ "INSERT INTO pm_vrecords (id, tablename) VALUES (7311, 'tab_dostawca_jednorazowy');"
				+ "INSERT INTO pm_vvalues (recordid, columnname, cellvalue) VALUES (7311, 'kol_numer', 'fk_JEDNORAZ');");
		// Indices 1, 3, 5 and 15 hold nazwa, numer, nip and czyblokowac, and edits accumulate. A
		// wrong nip stops the match. The number listed in tab_dostawca_jednorazowy then passes
		// even with that nip, gives EXIST once the real nip is back, and fails when czyblokowac is
		// true.
		String[] request = { "nazwa", "Agro%", "numer", "fk_K1", "nip", "5260001122", "miasto", "%", "kod", "%", "ulica", "%", "kraj", "PL",
				"czyblokowac", "false" };
		assertEquals("TRUE", value("message", "FindContractor", request));
		request[5] = "1111111111";
		assertEquals("FALSE", value("message", "FindContractor", request));
		request[3] = "fk_JEDNORAZ";
		assertEquals("TRUE", value("message", "FindContractor", request));
		request[5] = "5260001122";
		assertEquals("EXIST", value("message", "FindContractor", request));
		request[15] = "true";
		assertEquals("FALSE", value("message", "FindContractor", request));
	}

	@Test
	public void findDocument() throws Exception {
		sql("INSERT INTO pm_docclasses (id, docClassName) VALUES (7321, 'FK Faktury');");
		DocumentDefinition scan = new DocumentDefinition();
		scan.setDocumentClassId(7321L);
		scan.setFileName("fv.pdf");
		scan.setUserName("fk_jan");
		scan.setProcessId("fk_p_doc");
		scan.setInputStream(new ByteArrayInputStream("%PDF".getBytes(StandardCharsets.UTF_8)));
		// The document goes in through the document service for process fk_p_doc under class 7321,
		// so FindDocument is expected to match by the class name FK Faktury and not by FK Umowy.
		ServiceFactory.getDocumentService().addDocument(scan);

		assertEquals("TRUE", value("message", "FindDocument", "processid", "fk_p_doc", "activityid", "fk_a_doc", "nazwaklasy", "FK Faktury"));
		assertEquals("FALSE", value("message", "FindDocument", "processid", "fk_p_doc", "activityid", "fk_a_doc", "nazwaklasy", "FK Umowy"));
	}

	@Test
	public void findDuplicates() throws Exception {
		// For each definition, three processes d0, d1 and d2 share invoice fk/D/1 and supplier
		// fk_D1, with entry date, time and gross value rising by one step per i.
		for (String definition : DEFINITIONS) {
			StringBuilder script = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				String id = "'fk_" + definition + "_d" + i + "'";
				script.append("INSERT INTO Processes (Id, ProcessDefinitionId, State, Created) VALUES (" + id + ", '" + definition
						+ "', '1000000', " + (1700000000000L + i) + ");"
						+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES (" + id + ", 'pelny_nr_faktury', 'fk/D/1', 'String'),"
						+ " (" + id + ", 'nr_dostawcy_sap', 'fk_D1', 'String'), (" + id + ", 'data_wprowadzenia', '2024-03-0" + (i + 1) + "', 'String'),"
						+ " (" + id + ", 'godzina_wprowadzenia', '10:0" + i + "', 'String'), (" + id + ", 'wartosc_brutto', '" + (100 + i) + ".5', 'Double');");
			}
			sql(script.toString());
		}
		for (int i = 0; i < 2; i++) {
			// Each process belongs to one definition, so each controller is asked about its own
			// d1. It counts the other two and lists them in entry order as 1 ) and 2 ), with
			// two-decimal gross values; the pattern accepts either decimal mark.
			Map<?, ?> answer = new Gson().fromJson(get(PREFIXES[i] + "FindDuplicates", "processId", "fk_" + DEFINITIONS[i] + "_d1",
					"numerFaktury", "fk/D/1", "numerDostawcy", "fk_D1"), Map.class);
			assertEquals("2", answer.get("ilosc"));
			String message = (String) answer.get("message");
			assertTrue(message, message.matches("1 \\) Data wprowadzenia: 2024-03-01 10:00; Wartość: 100[.,]50\n"
					+ "2 \\) Data wprowadzenia: 2024-03-03 10:02; Wartość: 102[.,]50"));
		}
		// An unknown supplier gives a count of "0", a string like the "2" above, from both
		// controllers alike.
		assertEquals("0", value("ilosc", "FindDuplicates", "processId", "fk_x", "numerFaktury", "fk/D/1", "numerDostawcy", "fk_D9"));
	}

	@Test
	public void findPurchaseOrders() throws Exception {
		sql("INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, jedn_gosp, nazwa, nip, kraj) VALUES ('fk_K2', 'J1', 'Rolnik', '777', 'PL');"
				+ "INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, nr_dostawcy, jedn_gosp, waluta, nr_noty, nr_umowy) VALUES"
				+ " ('fk_Z6', '10', 'fk_K2', 'J1', 'PLN', 'fk_N1', NULL), ('fk_Z6', '20', 'fk_K2', 'J1', 'PLN', 'fk_N1', NULL),"
				+ " ('fk_Z7', '10', 'fk_K2', 'J1', 'EUR', NULL, 'fk_U1');");
		// fk_Z6 has two positions for note fk_N1 yet is expected once, with nazwa taken from the
		// contractor and jednostka from jedn_gosp.
		List<?> byNote = (List<?>) both("FindPurchaseOrders", "typ", "Nota", "numer", "fk_N1", "nrUmowy", "");
		assertEquals(1, byNote.size());
		Map<?, ?> order = (Map<?, ?>) byNote.get(0);
		assertEquals("fk_Z6", order.get("nr_zamowienia"));
		assertEquals("Rolnik", order.get("nazwa"));
		assertEquals("J1", order.get("jednostka"));
		List<?> byNoteOrContract = (List<?>) both("FindPurchaseOrders", "typ", "Nota", "numer", "fk_N1", "nrUmowy", "fk_U1");
		// Adding contract fk_U1 brings in fk_Z7, expected second after fk_Z6; an empty number and
		// an empty contract give an empty list.
		assertEquals("fk_Z7", ((Map<?, ?>) byNoteOrContract.get(1)).get("nr_zamowienia"));
		assertEquals(0, ((List<?>) both("FindPurchaseOrders", "typ", "Nota", "numer", "", "nrUmowy", "")).size());
	}

	@Test
	public void setTerminPlatnosci() throws Exception {
		// Term 0014 adds 14 days, so day 10 becomes day 24 of the same month. Term r leaves the
		// issue date unchanged, and a dotted day.month.year issue date gives an empty answer.
		assertEquals("2024-01-24", value("termin", "SetTerminPlatnosci", "dataWystawienia", "2024-01-10", "warunekPlatnosci", "0014"));
		assertEquals("2024-03-31", value("termin", "SetTerminPlatnosci", "dataWystawienia", "2024-01-10", "warunekPlatnosci", "rx 2"));
		assertEquals("2024-01-10", value("termin", "SetTerminPlatnosci", "dataWystawienia", "2024-01-10", "warunekPlatnosci", "r"));
		assertEquals("", value("termin", "SetTerminPlatnosci", "dataWystawienia", "10.01.2024", "warunekPlatnosci", "0014"));
	}

	@Test
	public void setWarunekPlatnosci() throws Exception {
		// The first of March to the thirtieth of April spans 60 days, answered as the four-digit
		// 0060.
		assertEquals("0060", value("warunek", "SetWarunekPlatnosci", "dataWystawienia", "2024-03-01", "terminPlatnosci", "2024-04-30"));
	}

	@Test
	public void sumPurchaseOrders() throws Exception {
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, wartosc_netto) VALUES"
				+ " ('fk_Z8', '10', '100.25'), ('fk_Z8', '20', '50'), ('fk_Z9', '10', 'brak'), ('fk_Z10', '10', '1000');");
		// fk_Z8's positions give 100.25 + 50 = 150.25. fk_Z9's value brak adds nothing, and
		// fk_Z10, not asked for, stays out.
		assertEquals("150.25", value("wartosc", "SumPurchaseOrders", "numery", "fk_Z8;fk_Z9"));
	}

	@Test
	public void updateOrderStatus() throws Exception {
		for (String prefix : PREFIXES) {
			// The rows are reloaded before each controller because the first call changes them.
			sql("DELETE FROM pm_cust_zamowienia WHERE nr_zamowienia LIKE 'fk_%';"
					+ "INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, status_wf) VALUES ('fk_Z11', '10', 'Zaakceptowane'),"
					+ " ('fk_Z11', '20', NULL), ('fk_Z12', '10', 'Zaakceptowane');");
			assertEquals("{\"message\":\"TRUE\"}", get(prefix + "UpdateOrderStatus", "numer", "fk_Z11"));
			StringBuilder orders = new StringBuilder();
			SQLBuilder builder = new SQLBuilder("SELECT nr_zamowienia + '/' + nr_pozycji + '=' + COALESCE(status_wf, '-') AS line"
					+ " FROM pm_cust_zamowienia WHERE nr_zamowienia LIKE 'fk_%' ORDER BY nr_zamowienia, nr_pozycji");
			builder.addScalar("line", StandardBasicTypes.STRING);
			for (Map<String, Object> row : FinderFactory.getSQLFinder().find(builder)) {
				orders.append(row.get("line")).append(' ');
			}
			// Only the fk_Z11 position marked Zaakceptowane is expected to become Zafakturowane;
			// its NULL position and fk_Z12 stay as they were. The trailing space comes from the
			// append after each row.
			assertEquals("fk_Z11/10=Zafakturowane fk_Z11/20=- fk_Z12/10=Zaakceptowane ", orders.toString());
		}
	}
}
