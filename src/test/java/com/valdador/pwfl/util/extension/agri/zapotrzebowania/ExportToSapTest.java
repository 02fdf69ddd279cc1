/*
 * Runs ExportToSap against the test database and checks its effects. request() seeds an agri_zapot
 * process with a creation activity, an export activity and the request's variables. host runs the
 * export on that process and activity. The tests then read back the process variables, the
 * process's comments and the mails caught by MailTestSupport's SMTP server.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.valdador.pwfl.host.MailTestSupport;

public class ExportToSapTest extends MailTestSupport {

	/** A request of agri with two lines for plant ZK1, waiting for its export; waluta as given. */
	private void request(String id, String waluta) throws Exception {
		String a = id + "_a";
		// Each t1_ variable is a table column with one cell per line joined by ';', so the request
		// has two lines; t1_akceptujacy_login lists three logins, ets_ewa twice. MERGE on userid
		// lets both tests seed the same users.
		sql("MERGE INTO UserTable (userid, firstname, lastname, email) KEY (userid) VALUES ('ets_jan', 'Jan', 'Kowal', 'jan@localhost');"
				+ "MERGE INTO UserTable (userid, firstname, lastname, email) KEY (userid) VALUES ('ets_ewa', 'Ewa', 'Nowak', 'ewa@localhost');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + id + "', 'agri_zapot', 'agri_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + id + "_t', '" + id + "', 'tworzenie', 'Tworzenie', '1000007');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + a + "', '" + id + "', 'eksport', 'Eksport', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES ('" + id + "', 'calkowita_wartosc', '1250.5', 'Double');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES"
				+ " ('" + id + "', 't1_ilosc', '2;5'), ('" + id + "', 't1_jednostka', 'SZT;KG'), ('" + id + "', 't1_indeks', 'M1;M2'),"
				+ " ('" + id + "', 't1_numer', 'MPK1;MPK2'), ('" + id + "', 't1_zlecenie', ';'), ('" + id + "', 't1_opis_pozycji', 'Rękawice;Smar'),"
				+ " ('" + id + "', 't1_status_linii', 'ZAAKCEPTOWANA;ZAAKCEPTOWANA'), ('" + id + "', 'waluta', '" + waluta + "'),"
				+ " ('" + id + "', 't1_szacunkowa_wartosc', '250.5;1000'), ('" + id + "', 'tworzacy_zapotrzebowanie_login', 'ets_jan'),"
				+ " ('" + id + "', 'numer_dostawcy_sap', '100200'), ('" + id + "', 'zaklad', 'ZK1 Zaklad Krakow'),"
				+ " ('" + id + "', 'nr_zapotrzebowania_sap', ''), ('" + id + "', 't1_zmiana_sap', ';'), ('" + id + "', 't1_numer_pozycji', ';'),"
				+ " ('" + id + "', 't1_typ_dekretacji', 'K;K'), ('" + id + "', 't1_konto_kg', ';'), ('" + id + "', 't1_akceptacja', ';'),"
				+ " ('" + id + "', 't1_status_sap', ';'), ('" + id + "', 't1_grupa_dekretacji', 'MPK;MPK'),"
				+ " ('" + id + "', 't1_data_dostawy', '2026-05-04;2026-05-11'), ('" + id + "', 'zapotrzebowanie_awaryjne', 'tak'),"
				+ " ('" + id + "', 'wyjasnienie', 'Awaria linii'), ('" + id + "', 't1_akceptujacy_login', 'ets_ewa;ets_jan;ets_ewa');");
	}

	@Test
	public void sendsTheRequestToSapWritesItsNumberBackAndMailsTheAcceptorsOfAnEmergencyPurchase() throws Exception {
		request("ets_p1", "PLN");

		host("app", ExportToSap.class.getName(), "ets_p1", "ets_p1_a");

		Map<String, Object> process = processVariables("ets_p1");
		String nr = (String) process.get("nr_zapotrzebowania_sap");
		// SAP's number varies, so only its shape is checked: 10 followed by eight more digits.
		assertTrue(nr, nr.matches("10\\d{8}"));
		assertEquals("UDANY EKSPORT", process.get("dzialanie"));
		// One item number per line, stepping by ten.
		assertEquals("00010;00020", process.get("t1_numer_pozycji"));
		String comments = comments("ets_p1");
		assertTrue(comments, comments.contains("Nr zapotrzebowania: " + nr) && comments.contains("Zapotrzebowanie " + nr + " utworzone"));
		Set<String> to = new TreeSet<String>();
		// The TreeSet folds equal keys, so the check below passes for any number of mails as long
		// as each goes to exactly ewa and jan.
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			to.add(mail.getAllRecipients().length + " " + Arrays.toString(mail.getAllRecipients()));
			String body = (String) mail.getContent();
			// The amount 1250.5 appears with two decimals, and the link leads to the creation
			// activity ets_p1_t.
			assertTrue(body, body.contains("nr " + nr + " użytkownika Jan Kowal na kwotę 1250.50")
					&& body.contains("ShowDetailHistory.do?histActivityId=ets_p1_t&ProcessId=ets_p1"));
		}
		// Three acceptor logins with ets_ewa twice yield two addresses.
		assertEquals("[2 [ewa@localhost, jan@localhost]]", to.toString());
	}

	@Test
	public void anEmptyCurrencyFailsTheExportWithSapsMessage() throws Exception {
		request("ets_p2", "");

		host("app", ExportToSap.class.getName(), "ets_p2", "ets_p2_a");

		Map<String, Object> process = processVariables("ets_p2");
		// The failed export leaves nr_zapotrzebowania_sap at its seeded empty value.
		assertEquals("NIEUDANY EKSPORT", process.get("dzialanie"));
		assertEquals("", process.get("nr_zapotrzebowania_sap"));
		String comments = comments("ets_p2");
		// The message names the first line by its item number 00010.
		assertTrue(comments, comments.contains("Pozycja 00010: Brak wartości pola obowiązkowego: Waluta")
				&& comments.contains("Nr zapotrzebowania: brak"));
		// A failed export sends no mail.
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
