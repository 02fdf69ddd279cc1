/*
 * Tests two automatic jobs of the goods-receipt process, P0039ExportPzToSap and
 * P0039CloseZapotrzebowania. Each test seeds workflow tables with sql(), runs one job through
 * host() against a process and activity id, then reads back process variables, comments or an
 * activity's state. Table columns are stored as one string per variable, with one ';'-separated
 * entry per line, so the assertions compare whole joined strings, and the entry order is the line
 * order.
 */
package com.talrarex.util.extension.P0039.przyjecia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.ServiceFactory;

public class P0039PrzyjeciaTest extends HostTestSupport {

	/** A goods receipt of order numerZamowienia: line 10 received in full, line 20 in part (4 of 10). */
	private void receipt(String numerZamowienia) throws Exception {
		// Process ppz_p1 waits at activity eksport_pz with two order lines. t2_numer_pz_sap and
		// t2_rok_przyjecia start as ';', which is two empty entries for the export to fill.
		// numerZamowienia is spliced into the SQL text as it stands, so it must not contain a
		// quote.
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('ppz_p1', 'ax_przyjecia', 'ax_przyj', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('ppz_a1', 'ppz_p1', 'eksport_pz', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('ppz_p1', 'numer_zamowienia', '" + numerZamowienia + "'),"
				+ " ('ppz_p1', 't2_numer_zapotrzebowania_sap', '1000001;1000001'), ('ppz_p1', 't2_numer_pozycji_sap', '10;20'),"
				+ " ('ppz_p1', 't2_numer_linii_zamowienia_sap', '10;20'), ('ppz_p1', 't2_indeks_zamowienia', 'M1;M2'),"
				+ " ('ppz_p1', 't2_status_linii', 'Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie'),"
				+ " ('ppz_p1', 't2_jednostka_zamowienia', 'SZT;KG'), ('ppz_p1', 't2_ilosc_zamowienia', '5;10'),"
				+ " ('ppz_p1', 't2_ilosc_przyjecia', '5;4'), ('ppz_p1', 't2_data_przyjecia', '2024-03-05;2024-03-05'),"
				+ " ('ppz_p1', 't2_typ_przyjecia', 'Przyjęcie całkowite;Przyjęcie cząstkowe'),"
				+ " ('ppz_p1', 't2_numer_pz_sap', ';'), ('ppz_p1', 't2_rok_przyjecia', ';'), ('ppz_p1', 'dzialanie', 'EKSPORT');");
	}

	@Test
	public void exportPzPostsTheReceiptAndAddsALineForWhatIsStillToCome() throws Exception {
		receipt("4500000123");

		// Runs the export job on ppz_p1 at activity ppz_a1, as the automatic step would.
		host("app", P0039ExportPzToSap.class.getName(), "ppz_p1", "ppz_a1");

		Map<String, Object> process = processVariables("ppz_p1");
		// The PZ number is not known in advance. The test takes it from the first entry and checks
		// only its shape: 50 followed by eight digits.
		String nrPz = ((String) process.get("t2_numer_pz_sap")).split(";")[0];
		assertTrue(nrPz, nrPz.matches("50\\d{8}"));
		// Both received lines share one PZ number. The trailing ';' is a third entry, left empty
		// for the line the export adds.
		assertEquals(nrPz + ";" + nrPz + ";", process.get("t2_numer_pz_sap"));
		assertEquals("2024;2024;", process.get("t2_rok_przyjecia"));
		assertEquals("Przyjęto całkowicie;Przyjęto cząstkowo;Oczekiwanie na przyjęcie", process.get("t2_status_linii"));
		// The added line orders what is still missing, 10 - 4 = 6, written as "6.0". The existing
		// entries keep their text.
		assertEquals("5;10;6.0", process.get("t2_ilosc_zamowienia"));
		// Because part of the order is still to come, the process is routed to another receipt.
		assertEquals("KOLEJNE PRZYJECIE", process.get("dzialanie"));
		String comments = comments("ppz_p1");
		assertTrue(comments, comments.contains("Przyjęcie " + nrPz + " do zamówienia 4500000123 zaksięgowane"));
		// The second line's comment takes its quantity from t2_ilosc_przyjecia (4) and its unit
		// from t2_jednostka_zamowienia (KG).
		assertTrue(comments, comments.contains("Pozycja 20: przyjęto 4 KG"));
	}

	@Test
	public void exportPzWithoutTheOrderNumberIsAnExportError() throws Exception {
		// An empty order number, so the export cannot post anything.
		receipt("");

		host("app", P0039ExportPzToSap.class.getName(), "ppz_p1", "ppz_a1");

		Map<String, Object> process = processVariables("ppz_p1");
		assertEquals("BLAD EKSPORTU", process.get("dzialanie"));
		// Nothing was posted: no PZ number is written, no line is added and the statuses stay as
		// they were.
		assertEquals(";", process.get("t2_numer_pz_sap"));
		assertEquals("Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie", process.get("t2_status_linii"));
		String comments = comments("ppz_p1");
		// The failure leaves two comments: the missing mandatory field, by its name NrZam, and the
		// absence of a PZ number in SAP's answer.
		assertTrue(comments, comments.contains("Brak wartości pola obowiązkowego: NrZam"));
		assertTrue(comments, comments.contains("Brak informacji zwrotnej z SAP z numerem PZ"));
	}

	/** A receipt (ppc_p1) of two lines of purchase request 1000777, whose process ppc_z1 waits for it. */
	private void receiptOfRequest(String dzialanie) throws Exception {
		sql("MERGE INTO ProcessDefinitions (PackageId, ProcessDefinitionId) KEY (ProcessDefinitionId) VALUES ('ax_zapotrzebowania', 'ax_zapot');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('ppc_p1', 'ax_przyjecia', 'ax_przyj', '1000000'),"
				+ " ('ppc_z1', 'ax_zapotrzebowania', 'ax_zapot', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('ppc_a1', 'ppc_p1', 'zamknij', '1000001'),"
				+ " ('ppc_z1_ax_zapot_oczekiwanie', 'ppc_z1', 'oczekiwanie', '1000003');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('ppc_z1_ax_zapot_oczekiwanie', 'ActivityId', 'ppc_z1_ax_zapot_oczekiwanie');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('ppc_p1', 'dzialanie', '" + dzialanie + "'),"
				+ " ('ppc_p1', 't2_numer_zapotrzebowania_sap', '1000777;1000777'), ('ppc_p1', 't2_numer_pozycji_sap', '10;20'),"
				+ " ('ppc_p1', 't2_numer_linii_zamowienia_sap', '1;2'), ('ppc_p1', 't2_status_linii', 'Przyjęto całkowicie;Linia zamknięta'),"
				+ " ('ppc_p1', 't2_numer_pz_sap', '5000000001;'), ('ppc_p1', 't2_typ_przyjecia', 'Przyjęcie całkowite;Zamknięcie linii'),"
				+ " ('ppc_z1', 'nr_zapotrzebowania_sap', '1000777'), ('ppc_z1', 't1_numer_pozycji', '10;20'),"
				+ " ('ppc_z1', 't1_status_linii', 'Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie');");
	}

	@Test
	public void closeZapotrzebowaniaMarksTheLinesReceivedAndEndsTheWaitingOfTheRequest() throws Exception {
		receiptOfRequest("KONIEC");

		host("app", P0039CloseZapotrzebowania.class.getName(), "ppc_p1", "ppc_a1");

		Map<String, Object> request = processVariables("ppc_z1");
		// Both request lines become Przyjęta. A full receipt and a closed line therefore count
		// alike.
		assertEquals("Przyjęta;Przyjęta", request.get("t1_status_linii"));
		assertEquals("KONIEC", request.get("dzialanie"));
		// The request's waiting activity is completed, so the request process moves on.
		assertEquals("closed.completed", ServiceFactory.getActivityService()
				.getActivity("ppc_z1", "ppc_z1_ax_zapot_oczekiwanie").getState().getSharkName());
	}

	@Test
	public void closeZapotrzebowaniaPassesOverARequestUnknownToTheWorkflow() throws Exception {
		receiptOfRequest("KONIEC");
		// The first receipt line now points at request 1000999, which no process holds. Both lines
		// are set to full receipts.
		sql("UPDATE ProcessVariables SET VarValue = '1000999;1000777' WHERE ProcessId = 'ppc_p1' AND Name = 't2_numer_zapotrzebowania_sap';"
				+ "UPDATE ProcessVariables SET VarValue = 'Przyjęto całkowicie;Przyjęto całkowicie' WHERE ProcessId = 'ppc_p1' AND Name = 't2_status_linii';");

		host("app", P0039CloseZapotrzebowania.class.getName(), "ppc_p1", "ppc_a1");

		// Only position 20 of ppc_z1 changes, although the request also has a position 10. Lines
		// are matched by request number and position together, and the unknown request does not
		// stop the job.
		assertEquals("Oczekiwanie na przyjęcie;Przyjęta", processVariables("ppc_z1").get("t1_status_linii"));
	}

	@Test
	public void closeZapotrzebowaniaLeavesTheRequestAloneWhileMoreIsToBeReceived() throws Exception {
		// KOLEJNE PRZYJECIE means more goods are expected, so the request should stay as it is.
		receiptOfRequest("KOLEJNE PRZYJECIE");

		host("app", P0039CloseZapotrzebowania.class.getName(), "ppc_p1", "ppc_a1");

		assertEquals("Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie",
				processVariables("ppc_z1").get("t1_status_linii"));
		// The waiting activity is still unstarted, so the request is not released.
		assertEquals("open.not_running.not_started", ServiceFactory.getActivityService()
				.getActivity("ppc_z1", "ppc_z1_ax_zapot_oczekiwanie").getState().getSharkName());
	}
}
