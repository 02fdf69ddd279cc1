/*
 * Runs the contract process's steps and scheduled tasks against seeded process rows, an archive
 * class of signed contracts and the notice table pm_cust_wypowiedzenie_umowy. It then reads the
 * results back with the signed and notice helpers. The contract and signedContracts helpers return
 * SQL for the caller to run, so a test can join several of them into one sql call. Mails go to the
 * test SMTP server of MailTestSupport, and the reminder tests count only the messages sent to
 * their own recipients.
 */
package com.talrarex.util.extension.P0039.umowy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.talrarex.util.extension.P0039.plannedTasks.ObslugaProcesuUmow;
import com.valdador.pwfl.host.MailTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

/** The contract process's automatic steps and the scheduled closing of contracts. */
public class UmowyJobsTest extends MailTestSupport {

	/** Contract process id (of contract idUmowy, activity id_a) with the given variables. */
	private String contract(String id, String idUmowy, String variables) {
		// The variables text is appended to the VALUES list and must start with a comma; an empty
		// string leaves only id_umowy.
		return "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('" + id + "', 'ax_umowy', 'ax_umowy', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('" + id + "_a', '" + id + "', 'auto', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', 'id_umowy', '" + idUmowy + "')" + variables + ";";
	}

	/** The archive's class 'Umowy podpisane' holding one signed contract per id, valid until validTo. */
	private String signedContracts(String... idAndValidTo) {
		// The index table's columns are idx000 followed by the index id, so index 71311, 'Id
		// Umowy', is column idx00071311.
		StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS pm_idx0007131;"
				+ "INSERT INTO pm_docclasses (id, docClassName) VALUES (7131, 'Umowy podpisane');"
				+ "INSERT INTO pm_indecies (id, docclassId, indexName) VALUES (71311, 7131, 'Id Umowy'),"
				+ " (71312, 7131, 'Data obowiązywania do'), (71313, 7131, 'Status umowy'), (71314, 7131, 'Sposób zamknięcia umowy');"
				+ "CREATE TABLE pm_idx0007131 (id BIGINT IDENTITY PRIMARY KEY, fileid BIGINT, idx00071311 VARCHAR(4000),"
				+ " idx00071312 VARCHAR(4000), idx00071313 VARCHAR(4000), idx00071314 VARCHAR(4000));");
		// Arguments come in pairs of id and end date, and each signed contract starts as Aktywny
		// with closing Automatycznie. An odd count fails with ArrayIndexOutOfBoundsException on
		// the last id.
		for (int i = 0; i < idAndValidTo.length; i += 2) {
			sql.append("INSERT INTO pm_idx0007131 (idx00071311, idx00071312, idx00071313, idx00071314) VALUES ('")
					.append(idAndValidTo[i]).append("', '").append(idAndValidTo[i + 1]).append("', 'Aktywny', 'Automatycznie');");
		}
		return sql.toString();
	}

	/** The archived contract's index values: valid to, status, way of closing. */
	private static String signed(String idUmowy) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT idx00071312, idx00071313, idx00071314 FROM pm_idx0007131"
				+ " WHERE idx00071311 = ?", idUmowy);
		// The keys are read in upper case, and the result is the end date, the status and the
		// closing separated by spaces.
		return row.get("IDX00071312") + " " + row.get("IDX00071313") + " " + row.get("IDX00071314");
	}

	private static String notice(String idUmowy) {
		Map<String, Object> row = EngineDatabase.queryOne("SELECT data_do, wypowiedzenie_okres, wypowiedzenie_liczba, status"
				+ " FROM pm_cust_wypowiedzenie_umowy WHERE id_umowy = ?", idUmowy);
		// The status is shown in brackets, so an empty one reads [], as in an end date followed by
		// miesiące 3 [].
		return row.get("DATA_DO") + " " + row.get("WYPOWIEDZENIE_OKRES") + " " + row.get("WYPOWIEDZENIE_LICZBA") + " [" + row.get("STATUS") + "]";
	}

	@Test
	public void changeStatusMarksTheContractScannedWithTheBoxItWentInto() throws Exception {
		sql(contract("uj_p1", "UJ/1", "") + contract("uj_p2", "UJ/2", "")
				+ "INSERT INTO pm_idx_ax_umowy (processId, id_umowy, id_pudla) VALUES ('uj_p1', 'UJ/1', 'PKUA00007-24');");

		// This step takes the activity id first and the process id second, the reverse of the
		// other steps run here.
		host("app", P0039ChangeStatus.class.getName(), "uj_p1_a", "uj_p1");
		host("app", P0039ChangeStatus.class.getName(), "uj_p2_a", "uj_p2");

		Map<String, Object> process = processVariables("uj_p1");
		assertEquals("PKUA00007-24", process.get("nr_pudla"));
		assertEquals(LocalDate.now().toString(), process.get("data_skanowania"));
		assertEquals("Zeskanowano", process.get("status_procesu"));
		// uj_p2 has no pm_idx_ax_umowy row, so its box number is empty.
		assertEquals("", processVariables("uj_p2").get("nr_pudla"));
	}

	@Test
	public void endProcessOfAnAnnexMovingTheEndDateUpdatesTheArchivedContractAndKeepsTheNoticeTerms() throws Exception {
		// Annex UJ/3/A1 of UJ/3 moves the end date to a new one, with closing by notice of 3
		// months. The count is inserted separately because it needs VarType Long, which the
		// contract helper does not set.
		sql(signedContracts("UJ/3", "2024-12-31", "UJ/4", "2024-12-31")
				+ contract("uj_p3", "UJ/3/A1", ", ('uj_p3', 'typ_umowy', 'Aneks'), ('uj_p3', 'nr_umowy', 'UJ/3'),"
						+ " ('uj_p3', 'id_umowy_oryginal', 'UJ/3'), ('uj_p3', 'zmiana_daty_obowiazywania', 'TAK'),"
						+ " ('uj_p3', 'data_obowiazywania_do', '2026-06-30'), ('uj_p3', 'sposob_zamkniecia_umowy', 'Wypowiedzenie'),"
						+ " ('uj_p3', 'okres_wypowiedzenia', 'miesiące'), ('uj_p3', 'DocIds', '')")
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES ('uj_p3', 'okres_wypowiedzenia_liczba', '3', 'Long');");

		host("app", P0039EndProcess.class.getName(), "uj_p3", "uj_p3_a");

		assertEquals("2026-06-30 Aktywny Wypowiedzenie", signed("UJ/3"));
		// Only the original contract changes, and its status stays Aktywny; UJ/4 keeps its seeded
		// values.
		assertEquals("2024-12-31 Aktywny Automatycznie", signed("UJ/4"));
		// The notice row is keyed by the annex id, not the original's, and its status is empty.
		assertEquals("2026-06-30 miesiące 3 []", notice("UJ/3/A1"));
		assertEquals("Zarchiwizowana", processVariables("uj_p3").get("status_procesu"));
	}

	@Test
	public void zakonczUmoweClosesTheContractsWhoseValidityHasEnded() throws Exception {
		String yesterday = LocalDate.now().minusDays(1).toString();
		String tomorrow = LocalDate.now().plusDays(1).toString();
		// Two contracts, one that ended yesterday and one that ends tomorrow, each have a 7-day
		// notice row with an empty status.
		sql(signedContracts("UJ/5", yesterday, "UJ/6", tomorrow)
				+ "INSERT INTO pm_cust_wypowiedzenie_umowy (id_umowy, data_do, wypowiedzenie_okres, wypowiedzenie_liczba, status)"
				+ " VALUES ('UJ/5', '" + yesterday + "', 'dni', '7', ''), ('UJ/6', '" + tomorrow + "', 'dni', '7', '');");

		host("task", P0039ZakonczUmowe.class.getName(), "zakonczUmowy");

		// The ended contract becomes Nieaktywna and its notice row is marked X; the other stays as
		// seeded.
		assertEquals(yesterday + " Nieaktywna Automatycznie", signed("UJ/5"));
		assertEquals(yesterday + " dni 7 [X]", notice("UJ/5"));
		assertEquals(tomorrow + " Aktywny Automatycznie", signed("UJ/6"));
		assertEquals(tomorrow + " dni 7 []", notice("UJ/6"));
	}

	@Test
	public void theContractsTaskClosesTheEndedContractsAndRemindsOfTheNoticePeriods() throws Exception {
		String yesterday = LocalDate.now().minusDays(1).toString();
		String inAWeek = LocalDate.now().plusDays(7).toString();
		// UJ/7 ended yesterday. UJ/8 ends in 7 days with a 7-day notice, so its notice period
		// starts today, and its responsible user is found through the pm_idx_ax_umowy row.
		sql(signedContracts("UJ/7", yesterday, "UJ/8", inAWeek)
				+ contract("uj_p8", "UJ/8", "")
				+ "MERGE INTO UserTable (userid, email) KEY (userid) VALUES ('uj_piotr', 'uj_piotr@localhost');"
				+ "INSERT INTO pm_idx_ax_umowy (processId, id_umowy, osoba_odpowiedzialna_login, link)"
				+ " VALUES ('uj_p8', 'UJ/8', 'uj_piotr', 'http://localhost:8080/umowa/8');"
				+ "INSERT INTO pm_cust_wypowiedzenie_umowy (id_umowy, data_do, wypowiedzenie_okres, wypowiedzenie_liczba, status)"
				+ " VALUES ('UJ/7', '" + yesterday + "', 'dni', '7', ''), ('UJ/8', '" + inAWeek + "', 'dni', '7', '');");

		host("task", ObslugaProcesuUmow.class.getName(), "umowy");

		assertEquals(yesterday + " Nieaktywna Automatycznie", signed("UJ/7"));
		assertEquals(yesterday + " dni 7 [X]", notice("UJ/7"));
		int reminders = 0;
		// Only mails to the responsible user are counted, so messages to other users do not change
		// the result.
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			if (mail.getAllRecipients()[0].toString().equals("uj_piotr@localhost")) {
				reminders++;
				assertEquals("Przypomnienie o wygasającej umowie UJ/8", mail.getSubject());
			}
		}
		// Exactly one reminder is sent, for UJ/8.
		assertEquals(1, reminders);
	}

	@Test
	public void mailsThePersonResponsibleWhenTheNoticePeriodOfAContractStartsToday() throws Exception {
		// PW/1 ends in 14 days with 14 days of notice, so its period starts today. PW/2 ends in 15
		// days, so its period starts tomorrow and its user gets no mail.
		sql("MERGE INTO UserTable (userid, email) KEY (userid) VALUES ('pw_anna', 'anna@localhost');"
				+ "MERGE INTO UserTable (userid, email) KEY (userid) VALUES ('pw_ewa', 'ewa@localhost');"
				+ "INSERT INTO pm_idx_ax_umowy (processId, id_umowy, osoba_odpowiedzialna_login, link) VALUES"
				+ " ('pw_1', 'PW/1', 'pw_anna', 'http://localhost:8080/umowa/1'),"
				+ " ('pw_2', 'PW/2', 'pw_ewa', 'http://localhost:8080/umowa/2');"
				+ "INSERT INTO pm_cust_wypowiedzenie_umowy (id_umowy, data_do, wypowiedzenie_okres, wypowiedzenie_liczba)"
				+ " VALUES ('PW/1', '" + LocalDate.now().plusDays(14) + "', 'dni', '14'),"
				+ " ('PW/2', '" + LocalDate.now().plusDays(15) + "', 'dni', '14');");

		host("task", P0039PowiadomOWygasnieciuUmowy.class.getName(), "powiadomOUmowie");

		int toAnna = 0;
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			String to = mail.getAllRecipients()[0].toString();
			assertTrue(to, !to.equals("ewa@localhost"));
			if (to.equals("anna@localhost")) {
				toAnna++;
				assertEquals("Przypomnienie o wygasającej umowie PW/1", mail.getSubject());
				assertEquals("workflow@localhost", mail.getFrom()[0].toString());
				// The body is read as one string. It holds the contract number and a link built
				// from the index row's link column.
				String body = (String) mail.getContent();
				assertTrue(body, body.contains("Umowa nr PW/1 niedługo wygaśnie."));
				assertTrue(body, body.contains("<a href=\"http://localhost:8080/umowa/1\">"));
			}
		}
		assertEquals(1, toAnna);
	}
}
