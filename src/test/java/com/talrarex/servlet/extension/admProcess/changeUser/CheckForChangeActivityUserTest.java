/*
 * Posts search criteria to the check that runs before activities move between users, and reads its
 * plain-text answer.
 */
package com.talrarex.servlet.extension.admProcess.changeUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class CheckForChangeActivityUserTest extends WebTestSupport {

	@Test
	public void listsTheOpenActivitiesToBeMovedOrWarnsOfSharedOnes() throws Exception {
		// cfu_a1 is open and held by two users. cfu_a2 is in another state, so it is never listed.
		sql("INSERT INTO UserTable (userid, firstname, lastname) VALUES ('cfu_jan', 'Jan', 'Kowal'), ('cfu_anna', 'Anna', 'Nowak');"
				+ "INSERT INTO Processes (Id, ProcessDefinitionId, Name, State) VALUES ('cfu_p1', 'faktury', 'Faktury CFU', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES"
				+ " ('cfu_a1', 'cfu_p1', 'akceptacja', 'Akceptacja', '1000001'), ('cfu_a2', 'cfu_p1', 'opis', 'Opis', '1000007');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES"
				+ " ('cfu_a1', 'cfu_p1', 'cfu_jan'), ('cfu_a1', 'cfu_p1', 'cfu_anna'), ('cfu_a2', 'cfu_p1', 'cfu_jan');");

		// Filtering by cfu_jan lists only cfu_a1, and names its current holder by login with first
		// and last name.
		assertEquals("Ilość znalezionych zadań: 1\nLista zadań, które zostaną zmienione:"
				+ "\n\n\tNazwa procesu: \tFaktury CFU\n\tNazwa zadania: \tAkceptacja\n\tId zadania: \tcfu_a1"
				+ "\t\t\n\tObecny wykonawca: \tcfu_jan (Jan Kowal)\n\nCzy chcesz kontynuować?",
				post("/CheckForChangeActivityUser", "name", "Faktury CFU", "resourceid", "cfu_jan", "activityid", ""));

		// Without a user, cfu_a1 matches through both holders, and the answer is a warning instead
		// of a list.
		String shared = post("/CheckForChangeActivityUser", "name", "Faktury CFU", "resourceid", "", "activityid", "");
		assertTrue(shared, shared.startsWith("UWAGA: Co najmniej jedno z zadań"));
	}
}
