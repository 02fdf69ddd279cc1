/*
 * Checks P0039CloseZapotrzebowania, run on a receipt process's closing activity, against the
 * purchase request whose lines that receipt covers. load creates both processes, the receipt's
 * per-line received statuses and request numbers, and a three-line request whose third line is
 * 'Odrzucona'. The tests expect a request to close only when every line that is not rejected has
 * been fully received. A partly received line keeps the request waiting. A receipt line naming a
 * request outside the workflow is skipped without blocking the others.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039CloseZapotrzebowaniaTest extends HostTestSupport {

	/** A goods receipt (clz_pN) of two lines of the purchase request clz_zN, whose third line was rejected. */
	private void load(String n, String receivedStatuses) throws Exception {
		// n yields the ids and the request number: n = 1 gives clz_p1, clz_z1 and 1098000001. A
		// two-digit n would make the number eleven digits long.
		String p = "clz_p" + n, z = "clz_z" + n, sap = "109800000" + n;
		sql("MERGE INTO ProcessDefinitions KEY (ProcessDefinitionId) VALUES ('Animex_zapotrzebowania', 'ax_zapot', 'Zapotrzebowanie');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + p + "', 'P0039_przyjecia', 'ax_przyj', 'Przyjęcie', '1000000'),"
				+ " ('" + z + "', 'Animex_zapotrzebowania', 'ax_zapot', 'Zapotrzebowanie', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + p + "_zamknij', '" + p + "', 'zamknij', 'Zamknięcie zapotrzebowań', '1000001'),"
				+ " ('" + z + "_oczekiwanie', '" + z + "', 'oczekiwanie', 'Oczekiwanie na przyjęcie', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + p + "', 'dzialanie', 'KONIEC'),"
				+ " ('" + p + "', 't2_status_linii', '" + receivedStatuses + "'), ('" + p + "', 't2_numer_zapotrzebowania_sap', '" + sap + ";" + sap + "'),"
				+ " ('" + p + "', 't2_numer_pozycji_sap', '00010;00020'), ('" + p + "', 't2_numer_linii_zamowienia_sap', '10;20'),"
				+ " ('" + p + "', 't2_numer_pz_sap', '5000000001;'), ('" + p + "', 't2_typ_przyjecia', 'Przyjęcie całkowite;Przyjęcie cząstkowe'),"
				+ " ('" + z + "', 'nr_zapotrzebowania_sap', '" + sap + "'), ('" + z + "', 't1_numer_pozycji', '00010;00020;00030'),"
				+ " ('" + z + "', 't1_status_linii', 'Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie;Odrzucona');");
	}

	@Test
	public void closesTheRequestWhenAllItsLinesAreReceived() throws Exception {
		load("1", "Przyjęto całkowicie;Przyjęto całkowicie");

		host("app", P0039CloseZapotrzebowania.class.getName(), "clz_p1", "clz_p1_zamknij");

		Map<String, Object> request = processVariables("clz_z1");
		// Received lines become 'Przyjęta', and the rejected third line stays as it was.
		assertEquals("Przyjęta;Przyjęta;Odrzucona", request.get("t1_status_linii"));
		assertEquals("KONIEC", request.get("dzialanie"));
		// With no line left waiting, the waiting activity is expected to move from 1000001 to
		// 1000007, and the receipt gets no comment.
		assertEquals("1000007", activityState("clz_z1_oczekiwanie"));
		assertEquals("", comments("clz_p1"));
	}

	@Test
	public void aRequestNotInWorkflowDoesNotStopClosingTheOthers() throws Exception {
		load("3", "Przyjęto całkowicie;Przyjęto całkowicie");
		// The first receipt line now points at 1098000099, for which no request process exists,
		// while the second line still points at clz_z3.
		sql("UPDATE ProcessVariables SET VarValue = '1098000099;1098000003' WHERE ProcessId = 'clz_p3' AND Name = 't2_numer_zapotrzebowania_sap';");

		host("app", P0039CloseZapotrzebowania.class.getName(), "clz_p3", "clz_p3_zamknij");

		assertEquals("Oczekiwanie na przyjęcie;Przyjęta;Odrzucona", processVariables("clz_z3").get("t1_status_linii"));
	}

	@Test
	public void aPartlyReceivedLineKeepsTheRequestWaiting() throws Exception {
		load("2", "Przyjęto całkowicie;Przyjęto częściowo");

		host("app", P0039CloseZapotrzebowania.class.getName(), "clz_p2", "clz_p2_zamknij");

		assertEquals("Przyjęta;Oczekiwanie na przyjęcie;Odrzucona", processVariables("clz_z2").get("t1_status_linii"));
		// With one line still waiting, the activity keeps state 1000001.
		assertEquals("1000001", activityState("clz_z2_oczekiwanie"));
	}
}
