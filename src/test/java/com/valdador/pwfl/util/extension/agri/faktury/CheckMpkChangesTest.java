/*
 * Runs CheckMpkChanges on invoices whose t2 lines carry the action chosen per line, and checks the
 * statuses and next step it sets. Potwierdzam becomes Zaakceptowana and Odrzucam becomes
 * Odrzucona. Lines without an action keep the acceptance open for their owners.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class CheckMpkChangesTest extends HostTestSupport {

	@Test
	public void asksTheOwnersOfTheLinesNotYetDecidedForTheNextAcceptance() throws Exception {
		sql(AgriInvoice.process("cmc_p1", "cmc_a1", "dzialanie", "AKCEPTACJA", "t2_akcja", "Potwierdzam;;Odrzucam;",
				"t2_akceptujacy_login", "cmc_ala;cmc_ola;cmc_ala;cmc_ola", "t2_status_linii", ";;;"));

		host("app", CheckMpkChanges.class.getName(), "cmc_p1", "cmc_a1");

		Map<String, Object> process = processVariables("cmc_p1");
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
		assertEquals("Zaakceptowana;;Odrzucona;", process.get("t2_status_linii"));
		assertEquals("cmc_ola", process.get("osobyAkceptacjaFakturyGotowkowej"));
	}

	@Test
	public void endsTheAcceptanceOnceEveryLineIsDecided() throws Exception {
		// Both lines have an action, and one of them is Potwierdzam.
		sql(AgriInvoice.process("cmc_p2", "cmc_a2", "dzialanie", "AKCEPTUJ", "t2_akcja", "Odrzucam;Potwierdzam",
				"t2_akceptujacy_login", "cmc_ala;cmc_ola", "t2_status_linii", ";"));

		host("app", CheckMpkChanges.class.getName(), "cmc_p2", "cmc_a2");

		Map<String, Object> process = processVariables("cmc_p2");
		assertEquals("KONIEC AKCEPTACJI", process.get("dzialanie"));
		assertEquals("Odrzucona;Zaakceptowana", process.get("t2_status_linii"));
		// One accepted line is enough for Tak.
		assertEquals("Tak", process.get("czy_cokolwiek_zaakceptowano"));
	}
}
