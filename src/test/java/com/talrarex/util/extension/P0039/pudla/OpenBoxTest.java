/*
 * Runs the automatic step of the box process, in both the P0039 class and the agri OpenBox, on the
 * actions OTWORZ, ZAMKNIJ and COFNIJ_ARCHIWISTA, and checks the variables each step writes. The
 * box helper seeds a process with category FA and unit code X7. It also seeds the roles archiwista
 * and rejestrujacy_pudlo, held by two archivist users and one registering user. Opening is
 * expected to derive the box type and a numbered box id and to fill the assignments from those
 * roles.
 */
package com.talrarex.util.extension.P0039.pudla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.extension.agri.pudla.OpenBox;

/** The box process's automatic step, P0039 and agri: opening, closing and return to the archive. */
public class OpenBoxTest extends HostTestSupport {

	/** Box process id (definition definition) at action dzialanie; roles archiwista and rejestrujacy_pudlo of the package. */
	private void box(String id, String pkg, String definition, String dzialanie, String variables) throws Exception {
		// The helper first deletes the process, its activity, and the package's roles and
		// positions, so one test can seed the same id twice. The caller's variables are appended
		// to the VALUES list and must start with a comma.
		sql("DELETE FROM ProcessVariables WHERE ProcessId = '" + id + "'; DELETE FROM ActivityVariables WHERE ActivityId = '" + id + "_a';"
				+ "DELETE FROM Activities WHERE ProcessId = '" + id + "'; DELETE FROM Processes WHERE Id = '" + id + "';"
				+ "DELETE FROM pm_position_roles WHERE roleid IN (SELECT id FROM pm_roles WHERE packageid = '" + pkg + "');"
				+ "DELETE FROM pm_roles WHERE packageid = '" + pkg + "'; DELETE FROM pm_positions WHERE userid LIKE 'box_%';"
				+ "MERGE INTO UserTable (userid) KEY (userid) VALUES ('box_arch1'), ('box_arch2'), ('box_rej1');"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid) VALUES ('" + pkg + "', '" + definition + "', 'archiwista'),"
				+ " ('" + pkg + "', '" + definition + "', 'rejestrujacy_pudlo');"
				+ "INSERT INTO pm_positions (name, userid) VALUES ('Archiwista', 'box_arch1'), ('Archiwista', 'box_arch2'), ('Sekretariat', 'box_rej1');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r WHERE r.packageid = '" + pkg + "'"
				+ " AND ((p.name = 'Archiwista' AND r.roleid = 'archiwista') OR (p.name = 'Sekretariat' AND r.roleid = 'rejestrujacy_pudlo'));"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('" + id + "', '" + pkg + "', '" + definition + "', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, State) VALUES ('" + id + "_a', '" + id + "', 'auto', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + id + "', 'dzialanie', '" + dzialanie + "'),"
				+ " ('" + id + "', 'kategoria_dokumentu', 'FA'), ('" + id + "', 'jednostka_gospodarcza_kod', 'X7')" + variables + ";");
	}

	private static String now(String format) {
		// Formats the current date, here to get the two-digit year that ends a box id.
		return new SimpleDateFormat(format).format(new Date());
	}

	@Test
	public void openingGivesTheBoxItsTypeNumberOpeningHourAndAssignments() throws Exception {
		box("box_p1", "Animex_pudla", "ax_pud", "OTWORZ", ", ('box_p1', 'godzina_otwarcia', '')");

		host("app", P0039OpenBox.class.getName(), "box_p1", "box_p1_a");

		Map<String, Object> process = processVariables("box_p1");
		// Category FA and unit X7 give the type FX7A.
		assertEquals("FX7A", process.get("typ_pudla"));
		String id = (String) process.get("id_pudla");
		// The id is P, the type, a five-digit counter, a dash and the year, for example PFX7A00012
		// followed by -yy.
		assertTrue(id, id.matches("PFX7A\\d{5}-" + now("yy")));
		// An empty opening hour is filled in as HH:mm.
		assertTrue((String) process.get("godzina_otwarcia"), ((String) process.get("godzina_otwarcia")).matches("\\d\\d:\\d\\d"));
		// Both archivists are listed, separated by a semicolon, and the registering user gets the
		// closing assignment.
		assertEquals("box_arch1;box_arch2", process.get("archiwista_przypisanie"));
		assertEquals("box_arch1;box_arch2", process.get("archiwista_grupa"));
		assertEquals("box_rej1", process.get("zamykanie_pudla_przypisanie"));

		box("box_p1", "Animex_pudla", "ax_pud", "OTWORZ", ", ('box_p1', 'godzina_otwarcia', '07:15')");
		host("app", P0039OpenBox.class.getName(), "box_p1", "box_p1_a");
		process = processVariables("box_p1");
		// An hour that is already set is kept rather than overwritten.
		assertEquals("07:15", process.get("godzina_otwarcia"));
		String next = (String) process.get("id_pudla");
		// Characters 5 to 9 are the counter after PFX7A. The counter survives the reseed, so the
		// second opening takes the next number, for example 00012 and then 00013.
		assertEquals(Integer.parseInt(id.substring(5, 10)) + 1, Integer.parseInt(next.substring(5, 10)));
	}

	@Test
	public void closingHandsTheBoxToTheArchivistChosenAndClearsTheChoice() throws Exception {
		// The chosen archivist, box_arch2, is one of the two assigned.
		box("box_p2", "Animex_pudla", "ax_pud", "ZAMKNIJ", ", ('box_p2', 'godzina_zamkniecia', ''),"
				+ " ('box_p2', 'archiwista', 'Anna Arch'), ('box_p2', 'archiwista_login', 'box_arch2'),"
				+ " ('box_p2', 'archiwista_przypisanie', 'box_arch1;box_arch2')");

		host("app", P0039OpenBox.class.getName(), "box_p2", "box_p2_a");

		Map<String, Object> process = processVariables("box_p2");
		// Closing narrows the assignment to the chosen login and clears both the name and the
		// login of the choice.
		assertEquals("box_arch2", process.get("archiwista_przypisanie"));
		assertEquals("", process.get("archiwista"));
		assertEquals("", process.get("archiwista_login"));
		assertTrue(((String) process.get("godzina_zamkniecia")).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void agriOpeningGivesTheBoxItsTypeNumberAndAssignments() throws Exception {
		box("box_p3", "Agri_pudla", "agri_pud", "OTWORZ", ", ('box_p3', 'godzina_otwarcia', '')");

		host("app", OpenBox.class.getName(), "box_p3", "box_p3_a");

		Map<String, Object> process = processVariables("box_p3");
		assertEquals("FX7A", process.get("typ_pudla"));
		assertTrue((String) process.get("id_pudla"), ((String) process.get("id_pudla")).matches("PFX7A\\d{5}-" + now("yy")));
		assertEquals("box_arch1;box_arch2", process.get("archiwista_przypisanie"));
		// The agri class sets zamykanie_pudla_grupa for the registering user, where the P0039 test
		// checks zamykanie_pudla_przypisanie.
		assertEquals("box_rej1", process.get("zamykanie_pudla_grupa"));
	}

	@Test
	public void agriReturnWithoutTheArchivistGoesToEveryArchivist() throws Exception {
		// The archivist's name is empty while a login is still set; the assignment goes back to
		// every archivist rather than to box_arch2.
		box("box_p4", "Agri_pudla", "agri_pud", "COFNIJ_ARCHIWISTA", ", ('box_p4', 'archiwista', ''), ('box_p4', 'archiwista_login', 'box_arch2')");

		host("app", OpenBox.class.getName(), "box_p4", "box_p4_a");

		assertEquals("box_arch1;box_arch2",
				processVariables("box_p4").get("archiwista_przypisanie"));
	}
}
