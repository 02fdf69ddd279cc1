package com.valdador.pwfl.util.extension.agri.przyjecia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.EngineDatabase;

public class PrzyjeciaTest extends HostTestSupport {

	/** A goods receipt receiving order 4500000900 in full: line 10 (units jednostka) and line 20 closed. */
	private void receipt(String jednostka) throws Exception {
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('apz_p1', 'agri_przyjecia', 'agri_przyj', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('apz_a1', 'apz_p1', 'eksport_pz', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('apz_p1', 'numer_zamowienia', '4500000900'),"
				+ " ('apz_p1', 't2_numer_zapotrzebowania_sap', '1000002;1000002'), ('apz_p1', 't2_numer_pozycji_sap', '10;20'),"
				+ " ('apz_p1', 't2_numer_linii_zamowienia_sap', '10;20'), ('apz_p1', 't2_zaklad_dostaw', 'ZK1;ZK1'),"
				+ " ('apz_p1', 't2_status_linii', 'Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie'),"
				+ " ('apz_p1', 't2_jednostka_zamowienia', '" + jednostka + ";KG'), ('apz_p1', 't2_ilosc_zamowienia', '3;8'),"
				+ " ('apz_p1', 't2_ilosc_przyjecia', '3;'), ('apz_p1', 't2_data_przyjecia', '2023-11-20;2023-11-20'),"
				+ " ('apz_p1', 't2_typ_przyjecia', 'Przyjęcie całkowite;Zamknięcie linii'),"
				+ " ('apz_p1', 't2_numer_pz_sap', ';'), ('apz_p1', 't2_rok_przyjecia', ';'), ('apz_p1', 'dzialanie', 'EKSPORT');");
	}

	@Test
	public void exportPzPostsTheReceiptAndEndsItWhenEveryLineIsDone() throws Exception {
		receipt("SZT");

		host("app", ExportPzToSap.class.getName(), "apz_p1", "apz_a1");

		Map<String, Object> process = processVariables("apz_p1");
		String nrPz = ((String) process.get("t2_numer_pz_sap")).split(";")[0];
		assertTrue(nrPz, nrPz.matches("50\\d{8}"));
		assertEquals(nrPz + ";", process.get("t2_numer_pz_sap"));
		assertEquals("2023;", process.get("t2_rok_przyjecia"));
		// Przyjęcie całkowite turns into Przyjęto całkowicie and Zamknięcie linii into Linia
		// zamknięta, while the plants stay as given.
		assertEquals("Przyjęto całkowicie;Linia zamknięta", process.get("t2_status_linii"));
		assertEquals("ZK1;ZK1", process.get("t2_zaklad_dostaw"));
		assertEquals("KONIEC", process.get("dzialanie"));
		String comments = comments("apz_p1");
		assertTrue(comments, comments.contains("Pozycja 10: przyjęto 3 SZT, dostawa zakończona"));
		assertTrue(comments, comments.contains("Nr dokumentu PZ: " + nrPz));
	}

	@Test
	public void exportPzOfALineWithoutItsUnitIsAnExportError() throws Exception {
		receipt("");

		host("app", ExportPzToSap.class.getName(), "apz_p1", "apz_a1");

		Map<String, Object> process = processVariables("apz_p1");
		// On this error the first PZ slot becomes brak and no line status changes. The comments
		// name the missing field and the absent PZ number from SAP.
		assertEquals("BLAD EKSPORTU", process.get("dzialanie"));
		assertEquals("brak;", process.get("t2_numer_pz_sap"));
		assertEquals("Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie", process.get("t2_status_linii"));
		String comments = comments("apz_p1");
		assertTrue(comments, comments.contains("Pozycja 10: Brak wartości pola obowiązkowego: Jedn"));
		assertTrue(comments, comments.contains("Brak informacji zwrotnej z SAP z numerem PZ"));
	}

	@Test
	public void closeZapotrzebowaniaMarksTheLinesReceivedAndCompletesTheWaitingOfTheRequest() throws Exception {
		// The receipt process has ended (dzialanie KONIEC) for three lines of request 1000778. The
		// request apc_z1 waits at activity apc_z1_agri_zapot_oczekiwanie in state 1000003,
		// assigned to apc_jan, and its positions 10, 20 and 30 match the receipt's.
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('apc_p1', 'agri_przyjecia', 'agri_przyj', '1000000'),"
				+ " ('apc_z1', 'agri_zapotrzebowania', 'agri_zapot', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('apc_a1', 'apc_p1', 'zamknij', '1000001'),"
				+ " ('apc_z1_agri_zapot_oczekiwanie', 'apc_z1', 'oczekiwanie', '1000003');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('apc_z1_agri_zapot_oczekiwanie', 'apc_z1', 'apc_jan');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('apc_z1_agri_zapot_oczekiwanie', 'ActivityId', 'apc_z1_agri_zapot_oczekiwanie');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('apc_p1', 'dzialanie', 'KONIEC'),"
				+ " ('apc_p1', 't2_numer_zapotrzebowania_sap', '1000778;1000778;1000778'), ('apc_p1', 't2_numer_pozycji_sap', '10;20;30'),"
				+ " ('apc_p1', 't2_numer_linii_zamowienia_sap', '1;2;3'),"
				+ " ('apc_p1', 't2_status_linii', 'Przyjęto całkowicie;Przyjęto całkowicie;Linia zamknięta'),"
				+ " ('apc_p1', 't2_numer_pz_sap', '5000000002;5000000003;'), ('apc_p1', 't2_typ_przyjecia', 'Przyjęcie całkowite;Przyjęcie całkowite;Zamknięcie linii'),"
				+ " ('apc_z1', 'nr_zapotrzebowania_sap', '1000778'), ('apc_z1', 't1_numer_pozycji', '10;20;30'),"
				+ " ('apc_z1', 't1_status_linii', 'Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie;Oczekiwanie na przyjęcie');");

		host("app", CloseZapotrzebowania.class.getName(), "apc_p1", "apc_a1");

		Map<String, Object> request = processVariables("apc_z1");
		assertEquals("Przyjęta;Przyjęta;Przyjęta", request.get("t1_status_linii"));
		assertEquals("KONIEC", request.get("dzialanie"));
		// The request's waiting activity ends as closed.completed, and its assignment is marked
		// accepted.
		assertEquals("closed.completed", ServiceFactory.getActivityService()
				.getActivity("apc_z1", "apc_z1_agri_zapot_oczekiwanie").getState().getSharkName());
		assertEquals(Boolean.TRUE, EngineDatabase.queryOne("SELECT isaccepted FROM AssignmentsTable"
				+ " WHERE activityprocessid = 'apc_z1'").get("ISACCEPTED"));
	}
}
