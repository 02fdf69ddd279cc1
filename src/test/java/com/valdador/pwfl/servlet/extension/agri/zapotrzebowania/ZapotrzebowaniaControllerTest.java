/*
 * Checks the agri requisition endpoints under /custom/zapotrzebowania_agri/. A line counts as
 * closed only while no change is pending on it, and contractor data comes back whole with its name
 * escaped. An unknown contractor or order line still gets a defined answer, and a substitute's
 * login maps to the user they stand in for. Answers built from maps are compared as JSON trees by
 * assertJson.
 */
package com.valdador.pwfl.servlet.extension.agri.zapotrzebowania;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.valdador.pwfl.host.WebTestSupport;

public class ZapotrzebowaniaControllerTest extends WebTestSupport {

	private static final String PATH = "/custom/zapotrzebowania_agri/";

	@Test
	public void answersWhetherARequestLineIsClosedWithoutPendingChanges() throws Exception {
		// Both lines are closed, but ZCA002 also has t1_zmiana_sap set to TAK.
		sql("INSERT INTO pm_idx_agri_zapot (processId, nr_zapotrzebowania_sap, t1_numer_pozycji, t1_status_linii, t1_zmiana_sap)"
				+ " VALUES ('zca_p1', 'ZCA001', '00010', 'Zamknięta', ''), ('zca_p2', 'ZCA002', '00010', 'Zamknięta', 'TAK');");

		assertEquals("{\"message\":\"TRUE\"}", get(PATH + "CheckIfOrderClosed", "zapotrzebowanieSap", "ZCA001", "zapotrzebowanieLinia", "00010"));
		// The pending change in t1_zmiana_sap turns a closed line into FALSE.
		assertEquals("{\"message\":\"FALSE\"}", get(PATH + "CheckIfOrderClosed", "zapotrzebowanieSap", "ZCA002", "zapotrzebowanieLinia", "00010"));
		assertEquals("{\"message\":\"Brak numeru lub linii zapotrzebowania.\"}",
				get(PATH + "CheckIfOrderClosed", "zapotrzebowanieSap", "ZCA001", "zapotrzebowanieLinia", ""));
	}

	@Test
	public void givesTheContractorOfASapNumberWithItsNameEscaped() throws Exception {
		sql("INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, nazwa, nip, ulica, miasto, kod_pocztowy, kraj)"
				+ " VALUES ('ZCA100', 'Agro \"Pol\" & Syn', '6790001122', 'Polna 1', 'Opole', '45-001', 'PL');");

		// Both quotes and the ampersand in the name are escaped as HTML entities. The other fields
		// are returned as stored, with kod taken from kod_pocztowy.
		assertJson("{\"nip\":\"6790001122\",\"nazwa\":\"Agro &quot;Pol&quot; &amp; Syn\",\"miasto\":\"Opole\",\"kod\":\"45-001\","
				+ "\"ulica\":\"Polna 1\",\"kraj\":\"PL\"}", get(PATH + "GetContractorByNumber", "sapNumber", "ZCA100"));
		// An unknown number answers under the key messege, with the number in the text.
		assertEquals("{\"messege\":\"Nie znaleziono dostawcy z numerem ZCA999\"}", get(PATH + "GetContractorByNumber", "sapNumber", "ZCA999"));
	}

	@Test
	public void givesTheQuantityUnitAndUnitPriceOfAnOrderLine() throws Exception {
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, ilosc, jednostka, wartosc_netto) VALUES ('ZCA4500', '00010', '4', 'KG', '50');");

		// The unit price is wartosc_netto divided by ilosc, 50 / 4 = 12.5. The line number must
		// match its stored form, 00010.
		assertJson("[{\"ilosc\":\"4\",\"jednostka\":\"KG\",\"cena\":\"12.5\"}]",
				get(PATH + "GetPurchaseLineJson", "zamowienie", "ZCA4500", "linia", "00010", "jednostka", "SZT"));
		// For a line with no row, the answer still has one element: quantity 0, the requested unit
		// SZT and price 0.
		assertJson("[{\"ilosc\":\"0\",\"jednostka\":\"SZT\",\"cena\":\"0\"}]",
				get(PATH + "GetPurchaseLineJson", "zamowienie", "ZCA4500", "linia", "00020", "jednostka", "SZT"));
	}

	@Test
	public void givesThePersonTheUserStandsInForOnTheActivity() throws Exception {
		sql("INSERT INTO pm_delegatedactivities (activityid, userid, delegateduser) VALUES ('zca_a1', 'zca_anna', 'zca_jan');");

		// zca_jan acts for zca_anna on zca_a1, so zca_anna comes back. A login with no delegation
		// gets itself back.
		assertEquals("{\"message\":\"zca_anna\"}", get(PATH + "GetZastepca", "login", "zca_jan", "activityId", "zca_a1"));
		assertEquals("{\"message\":\"zca_ewa\"}", get(PATH + "GetZastepca", "login", "zca_ewa", "activityId", "zca_a1"));
	}

	/** Compares JSON answers whatever the order of the fields (the controller answers HashMaps). */
	private static void assertJson(String expected, String actual) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// readTree turns both texts into trees, and object nodes compare their fields as maps, so
		// only names and values count, not their order.
		assertEquals(mapper.readTree(expected), mapper.readTree(actual));
	}
}
