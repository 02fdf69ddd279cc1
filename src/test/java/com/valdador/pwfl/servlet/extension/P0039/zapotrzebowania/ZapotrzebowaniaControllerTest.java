/*
 * Checks the P0039 requisition endpoints under /custom/zapotrzebowania/: whether a requisition
 * line is closed, a contractor's data by its number, an order line's quantity, unit and unit
 * price, and whose work a substitute does. Each test inserts the rows it reads, then compares the
 * JSON answer either exactly or by substrings.
 */
package com.valdador.pwfl.servlet.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class ZapotrzebowaniaControllerTest extends WebTestSupport {

	private static final String PATH = "/custom/zapotrzebowania/";

	@Test
	public void answersWhetherARequestLineIsClosed() throws Exception {
		sql("INSERT INTO pm_idx_ax_zapot (processId, nr_zapotrzebowania_sap, t1_numer_pozycji, t1_status_linii)"
				+ " VALUES ('zct_p1', '1097000001', '00010', 'Zamknięta');");

		assertEquals("{\"message\":\"TRUE\"}", get(PATH + "P0039CheckIfOrderClosed", "zapotrzebowanieSap", "1097000001", "zapotrzebowanieLinia", "00010"));
		assertEquals("{\"message\":\"FALSE\"}", get(PATH + "P0039CheckIfOrderClosed", "zapotrzebowanieSap", "1097000001", "zapotrzebowanieLinia", "00020"));
		// An empty line number gets this message instead of TRUE or FALSE.
		assertEquals("{\"message\":\"Brak numeru lub linii zapotrzebowania.\"}",
				get(PATH + "P0039CheckIfOrderClosed", "zapotrzebowanieSap", "1097000001", "zapotrzebowanieLinia", ""));
	}

	@Test
	public void findsTheContractorBySapNumber() throws Exception {
		sql("INSERT INTO pm_cust_kontrahent (nr_kontrahenta_sap, nazwa, nip, ulica, miasto, kod_pocztowy, kraj)"
				+ " VALUES ('ZCT-D1', 'Kowal & Syn', '7771112233', 'Polna 1', 'Poznan', '60-001', 'PL');");

		String json = get(PATH + "P0039GetContractorByNumber", "sapNumber", "ZCT-D1");

		// The & in the stored name comes back as &amp;, and the kod field carries kod_pocztowy.
		assertTrue(json, json.contains("\"nazwa\":\"Kowal &amp; Syn\"") && json.contains("\"nip\":\"7771112233\"")
				&& json.contains("\"kod\":\"60-001\"") && json.contains("\"miasto\":\"Poznan\""));
	}

	@Test
	public void givesTheOrderLinesQuantityUnitAndUnitPrice() throws Exception {
		sql("INSERT INTO pm_cust_zamowienia (nr_zamowienia, nr_pozycji, ilosc, jednostka, wartosc_netto) VALUES ('ZCT-4500', '10', '4', 'KG', '22');");

		String json = get(PATH + "P0039GetPurchaseLineJson", "zamowienie", "ZCT-4500", "linia", "10", "jednostka", "SZT");
		// The unit price is the net value divided by the quantity, 22 / 4 = 5.5, and the stored
		// unit KG wins over the requested SZT.
		assertTrue(json, json.startsWith("[{") && json.endsWith("}]") && json.contains("\"cena\":\"5.5\"")
				&& json.contains("\"jednostka\":\"KG\"") && json.contains("\"ilosc\":\"4\""));
	}

	@Test
	public void namesTheUserASubstituteActsFor() throws Exception {
		sql("INSERT INTO pm_delegatedactivities (activityid, userid, delegateduser) VALUES ('zct_a1', 'zct_anna', 'zct_jan');");

		// zct_jan acts for zct_anna on zct_a1, so the owner's login comes back. zct_ewa has no
		// delegation there and gets her own login.
		assertEquals("{\"message\":\"zct_anna\"}", get(PATH + "P0039GetZastepca", "login", "zct_jan", "activityId", "zct_a1"));
		assertEquals("{\"message\":\"zct_ewa\"}", get(PATH + "P0039GetZastepca", "login", "zct_ewa", "activityId", "zct_a1"));
	}
}
