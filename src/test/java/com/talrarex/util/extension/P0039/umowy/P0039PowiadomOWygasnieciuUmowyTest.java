package com.talrarex.util.extension.P0039.umowy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valdador.pwfl.host.HostTestSupport;

public class P0039PowiadomOWygasnieciuUmowyTest extends HostTestSupport {

	@Rule
	public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

	/** The job names the server's template folder on drive e:; here that name is a file in the working directory. */
	private final File template = new File("e:\\plusmpm\\Szablony\\przypomnienie_umowa.html");

	@Before
	public void templateInTheServersFolder() throws Exception {
		smtp.setUser("workflow@localhost", "workflow", "workflow");
		Files.copy(Paths.get("src/main/resources/szablony/przypomnienie_umowa.html"), template.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@After
	public void removeTemplate() {
		template.delete();
	}

	@Test
	public void mailsThePersonResponsibleWhenTheNoticePeriodOfAContractStartsToday() throws Exception {
		sql("DELETE FROM pm_cust_wypowiedzenie_umowy WHERE id_umowy LIKE 'PW/%';"
				+ "DELETE FROM pm_idx_ax_umowy WHERE processId LIKE 'pw_%';"
				+ "MERGE INTO UserTable (userid, email) KEY (userid) VALUES ('pw_anna', 'anna@localhost');"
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
				String body = (String) mail.getContent();
				assertTrue(body, body.contains("Umowa nr PW/1 niedługo wygaśnie."));
				assertTrue(body, body.contains("<a href=\"http://localhost:8080/umowa/1\">"));
			}
		}
		assertEquals(1, toAnna);
	}
}
