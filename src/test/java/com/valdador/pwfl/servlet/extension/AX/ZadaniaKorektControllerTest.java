/*
 * Loads four correction-request processes that share invoice zkc/FV/1 and payer zkc_200 in
 * pm_idx_ax_zadkor, then calls three JSON endpoints under /custom/zadaniakor and reads each answer
 * as a map. Gson turns JSON numbers into Double, so counts are compared with 2.0 and 0.0.
 */
package com.valdador.pwfl.servlet.extension.AX;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;
import com.valdador.pwfl.host.WebTestSupport;

public class ZadaniaKorektControllerTest extends WebTestSupport {

	/** zkc_p1 is the current request; zkc_p2 and zkc_p3 are earlier ones for the same invoice and payer, zkc_p4 a replicated one. */
	@Before
	public void requests() throws Exception {
		StringBuilder script = new StringBuilder();
		String[][] rows = { { "zkc_p1", "ZK-9", "ax_zadkor_rejestracja" }, { "zkc_p2", "ZK-1", "ax_zadkor_rejestracja" },
				{ "zkc_p3", "ZK-1", "ax_zadkor_weryfikacja" }, { "zkc_p4", "ZK-1", "ax_zadkor_replikacja" } };
		for (int i = 0; i < rows.length; i++) {
			String id = rows[i][0];
			// Created rises by 60000 per row, so zkc_p1 is the oldest and zkc_p4 the newest. The
			// pm_idx_ax_zadkor values are positional and depend on the table's column order.
			script.append("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State, Created) VALUES ('" + id
					+ "', 'ax_zadania_korekty', 'ax_zadkor', '1000000', " + (1700000000000L + i * 60000) + ");"
					+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('" + id + "_a', '" + id
					+ "', '" + rows[i][2] + "', '1000001');"
					+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', 'zo_numer_zadania', '"
					+ rows[i][1] + "'), ('" + id + "', 'zo_data_wplywu_zadania', '2024-01-05');"
					+ "INSERT INTO pm_idx_ax_zadkor VALUES ('" + id + "', 'zkc/FV/1', 'zkc_200');");
		}
		sql(script.toString());
	}

	private Map<?, ?> json(String path, String... params) throws Exception {
		return new Gson().fromJson(get("/custom/zadaniakor/" + path, params), Map.class);
	}

	@Test
	public void countsTheOtherRequestsForTheInvoiceAndListsEachRequestOnce() throws Exception {
		Map<?, ?> answer = json("SprawdzDuplikatKorekty", "processid", "zkc_p1", "numerfaktury", "zkc/FV/1", "numerodbiorcy", "zkc_200");
		assertEquals(true, answer.get("success"));
		// The count of 2 leaves out zkc_p1 itself and one of the three others. The message has a
		// single line because all three others carry number ZK-1.
		assertEquals(2.0, answer.get("ilosc"));
		assertEquals("1) Numer żądania: ZK-1, data wpływu żądania: 2024-01-05", answer.get("message"));

		assertEquals(0.0, json("SprawdzDuplikatKorekty", "processid", "zkc_p1", "numerfaktury", "zkc/FV/1", "numerodbiorcy", "zkc_999")
				.get("ilosc"));
	}

	@Test
	public void linksToTheHistoryOfTheNewestOtherRequest() throws Exception {
		Map<?, ?> answer = json("PobierzPoprzednieZadanieKorekt", "processid", "zkc_p1", "numerfaktury", "zkc/FV/1", "numerodbiorcy", "zkc_200");
		assertEquals(true, answer.get("success"));
		// zkc_p3 is expected, not zkc_p4, though zkc_p4 was created later; the expected address
		// uses a fixed base, not the test server's port.
		assertEquals("http://localhost:8080/ShowProcessHistory.do?ProcessId=zkc_p3", answer.get("message"));
	}

	@Test
	public void namesThePersonResponsibleForThePayer() throws Exception {
		sql("INSERT INTO pm_amx_zadkor_platnik VALUES ('zkc_200', 'zkc_jan'), ('zkc_300', NULL);"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('zkc_jan', 'Jan', 'Kowal');");
		Map<?, ?> answer = json("PobierzOsobeOdpowiedzialnaDlaPlatnika", "numerplatnika", "zkc_200");
		assertEquals("zkc_jan", answer.get("login"));
		assertEquals("Jan Kowal", answer.get("name"));

		// A payer row whose person is NULL answers with an empty login, not an error.
		assertEquals("", json("PobierzOsobeOdpowiedzialnaDlaPlatnika", "numerplatnika", "zkc_300").get("login"));
	}
}
