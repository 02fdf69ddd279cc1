/*
 * Checks the two open-box endpoints against the process variables of box processes. The box type
 * is built around the unit from the category: KS with PC1 gives KPC1S, that is the first letter,
 * the unit, then the second letter. The answer depends on the box process's status_pudla and on
 * which endpoint is asked, and the calling process pc_x need not exist. A one-letter category
 * answers FALSE and leaves an error note on the calling activity.
 */
package com.valdador.pwfl.servlet.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

/** /custom/pudla/P0039CheckOpenBox and /custom/pudla_agri/CheckOpenBox: is a box of this type still open? */
public class PudlaControllersTest extends WebTestSupport {

	@Test
	public void answersTrueWhileABoxOfTheTypeIsOpenOrHasItsLabelPrinted() throws Exception {
		// Creates three box processes: KPC1S open under the first package, plus KPC2S printing its
		// label and KPC3S closed, both under Agri_pudla.
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State) VALUES ('pc_p1', 'Animex_pudla', 'ax_pud', '1000000'),"
				+ " ('pc_p2', 'Agri_pudla', 'agri_pud', '1000000'), ('pc_p3', 'Agri_pudla', 'agri_pud', '1000000');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('pc_p1', 'typ_pudla', 'KPC1S'),"
				+ " ('pc_p1', 'status_pudla', 'Pudło otwarte'), ('pc_p2', 'typ_pudla', 'KPC2S'),"
				+ " ('pc_p2', 'status_pudla', 'Drukowanie etykiety'), ('pc_p3', 'typ_pudla', 'KPC3S'), ('pc_p3', 'status_pudla', 'Pudło zamknięte');");

		// PC1 with KS makes KPC1S, whose process is open.
		assertEquals("{\"komunikat\":\"TRUE\"}", get("/custom/pudla/P0039CheckOpenBox", "sProcessId", "pc_x",
				"sActivityId", "pc_xa", "sJednostka", "PC1", "sKategoria", "KS"));
		// The only KPC2S box is the Agri_pudla one printing its label, and this endpoint answers
		// FALSE for it.
		assertEquals("{\"komunikat\":\"FALSE\"}", get("/custom/pudla/P0039CheckOpenBox", "sProcessId", "pc_x",
				"sActivityId", "pc_xa", "sJednostka", "PC2", "sKategoria", "KS"));
		// The agri endpoint counts a box whose label is being printed as open.
		assertEquals("{\"komunikat\":\"TRUE\"}", get("/custom/pudla_agri/CheckOpenBox", "sProcessId", "pc_x",
				"sActivityId", "pc_xa", "sJednostka", "PC2", "sKategoria", "KS"));
		// The only KPC3S box is closed, so the answer is FALSE.
		assertEquals("{\"komunikat\":\"FALSE\"}", get("/custom/pudla_agri/CheckOpenBox", "sProcessId", "pc_x",
				"sActivityId", "pc_xa", "sJednostka", "PC3", "sKategoria", "KS"));
	}

	@Test
	public void aOneLetterCategoryIsNotedOnTheProcess() throws Exception {
		// Category K has no second letter to put after the unit. The answer is FALSE, and the
		// error goes to the comments of pc_p4/pc_p4a even though no such process was inserted.
		assertEquals("{\"komunikat\":\"FALSE\"}", get("/custom/pudla_agri/CheckOpenBox", "sProcessId", "pc_p4",
				"sActivityId", "pc_p4a", "sJednostka", "PC4", "sKategoria", "K"));

		// queryOne returns the row keyed by the upper-case column name.
		String comment = (String) EngineDatabase.queryOne("SELECT activity_comment FROM pm_activitycomments"
				+ " WHERE processId = 'pc_p4' AND activityId = 'pc_p4a'").get("ACTIVITY_COMMENT");
		assertTrue(comment, comment.startsWith("Podczas wykonywania zadania automatycznego wystąpił błąd."));
		assertTrue(comment, comment.contains("StringIndexOutOfBoundsException"));
	}
}
