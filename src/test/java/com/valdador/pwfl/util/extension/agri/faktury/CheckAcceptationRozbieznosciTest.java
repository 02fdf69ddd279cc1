/*
 * Runs CheckAcceptationRozbieznosci as an application on one activity of an invoice built by
 * AgriInvoice, then reads back the process variables or comments. Per-line values are semicolon
 * lists with one position for each invoice line.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class CheckAcceptationRozbieznosciTest extends HostTestSupport {

	@Test
	public void asksTheOwnerOfAChangedLineAndAcceptsTheUnchangedAndOwnerlessOnes() throws Exception {
		sql(AgriInvoice.process("car_p1", "car_a1", "dzialanie", "PRZEKAZ", "t4_status_linii", "Zaakceptowana;;;",
				"t4_akceptujacy_login", "car_ala;;car_ola;car_ela", "t4_ilosc", "2;1;3;5", "t4_nowa_ilosc", "2;1;4;5",
				"t4_wartosc_netto", "10;5;30;50", "t4_nowa_wartosc_netto", "10;5;30;50", "t4_kod_podatku", "V1;V1;V1;V1",
				"t4_nowy_kod_podatku", "V1;V1;V1;V1"));

		host("app", CheckAcceptationRozbieznosci.class.getName(), "car_p1", "car_a1");

		Map<String, Object> process = processVariables("car_p1");
		assertEquals("KOLEJNA AKCEPTACJA", process.get("dzialanie"));
		assertEquals("car_ola", process.get("osobyAkceptacjaFakturyGotowkowej"));
		assertEquals("Zaakceptowana;Zaakceptowana;;Zaakceptowana", process.get("t4_status_linii"));
	}

	@Test
	public void needsNoAcceptanceWhenTheDecreedLinesCoverTheInvoice() throws Exception {
		// The lines with a dekretacja, 60 and 40,00 (written with a decimal comma), add up to the
		// 100.0 of wartosc_netto, which is stored as a Double. The third line, 7, has no
		// dekretacja.
		sql(AgriInvoice.process("car_p2", "car_a2", "dzialanie", "AKCEPTACJA", "linia_nowego_zamowienia", "",
				"t4_wartosc_netto", "60;40,00;7", "t4_dekretacja", "3;P;")
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue, VarType) VALUES ('car_p2', 'wartosc_netto', '100.0', 'Double');");

		host("app", CheckAcceptationRozbieznosci.class.getName(), "car_p2", "car_a2");

		assertEquals("KONIEC AKCEPTACJI", processVariables("car_p2").get("dzialanie"));
	}

	@Test
	public void notesAnActionItDoesNotKnow() throws Exception {
		sql(AgriInvoice.process("car_p3", "car_a3", "dzialanie", "ODRZUC"));

		host("app", CheckAcceptationRozbieznosci.class.getName(), "car_p3", "car_a3");

		String comments = comments("car_p3");
		// An action the class does not handle leaves a comment naming it.
		assertTrue(comments, comments.contains("Działanie \"ODRZUC\" nie zostało przewidziane w metodzie!"));
	}
}
