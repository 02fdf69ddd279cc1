/*
 * Exercises four chooser classes through the host's "chooser" command and checks the text it
 * prints: rows of key=value fields, then a closing size= line. setUp loads two processes, four
 * activities and their assignments as one SQL script. Each test then names a chooser class, two
 * numeric arguments, an optional filter and --key columns to print. In this data cc_jan holds
 * three activities of cc_p1 and cc_anna holds one of cc_p2, and the assertions expect cc_a3 to be
 * left out every time.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class ChangeUserChoosersTest extends HostTestSupport {

	@Before
	public void setUp() throws Exception {
		sql("INSERT INTO Processes (Id, ProcessDefinitionId, Name, State) VALUES ('cc_p1', 'faktury', 'Faktury CC', '1000000');"
				+ "INSERT INTO Processes (Id, ProcessDefinitionId, Name, State) VALUES ('cc_p2', 'umowy', 'Umowy CC', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cc_a1', 'cc_p1', 'cc_akceptacja', 'Akceptacja', '1000001');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cc_a2', 'cc_p1', 'cc_opis', 'Opis', '1000003');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cc_a3', 'cc_p1', 'cc_rejestracja', 'Rejestracja', '1000007');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cc_a4', 'cc_p2', 'cc_akceptacja', 'Akceptacja', '1000001');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cc_a1', 'cc_p1', 'cc_jan');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cc_a2', 'cc_p1', 'cc_jan');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cc_a3', 'cc_p1', 'cc_jan');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cc_a4', 'cc_p2', 'cc_anna');");
	}

	@Test
	public void listsTheOpenActivitiesOfTheChosenUser() throws Exception {
		// cc_jan is assigned cc_a1, cc_a2 and cc_a3, but only the first two are expected, so the
		// line is size=2. The "as actname" alias in a --key becomes the printed field name.
		String out = host("chooser", GetActivitiesByUser.class.getName(), "0", "10", "resourceid=cc_jan",
				"--key", "activityid=", "--key", "activities.name as actname=");

		assertTrue(out, out.contains("actname=Akceptacja") && out.contains("activityid=cc_a1"));
		assertTrue(out, out.contains("activityid=cc_a2"));
		assertFalse(out, out.contains("cc_a3") || out.contains("cc_a4"));
		assertTrue(out, out.endsWith("size=2\n"));
	}

	@Test
	public void listsEachOpenActivityDefinitionOnce() throws Exception {
		String out = host("chooser", GetAllActivitiesNames.class.getName(), "0", "10");

		// cc_akceptacja belongs to both cc_a1 and cc_a4 yet must appear once; splitting on it and
		// subtracting one counts how often it occurs.
		assertEquals(out, 1, out.split("activitydefinitionid=cc_akceptacja").length - 1);
		assertTrue(out, out.contains("activityname=Opis"));
		assertFalse(out, out.contains("cc_rejestracja"));
	}

	@Test
	public void listsTheActivitiesOfAProcessTypeWithTheirDefinitions() throws Exception {
		String out = host("chooser", GetActivitiesByCriteria.class.getName(), "0", "1",
				"pm_process_translation.name=Faktury CC", "--key", "activityid=", "--key", "activityprocessid=",
				"--key", "activityname=");

		assertTrue(out, out.contains("activityid=cc_a1") && out.contains("activitydefinitionid=cc_akceptacja"));
		assertTrue(out, out.contains("actname=Akceptacja"));
		assertTrue(out, out.endsWith("size=2\n"));
		// The second numeric argument limits the printed rows while size counts every match. With
		// 1 given, the output is one row line plus "size=2" for cc_a1 and cc_a2, which makes two
		// lines.
		assertEquals(out, 2, out.split("\n").length);
	}

	@Test
	public void listsEachProcessOnceByName() throws Exception {
		String out = host("chooser", GetProcessesByCriteria.class.getName(), "0", "10", "assignmentstable.resourceid=cc_jan",
				"--key", "activityprocessid=", "--key", "name=");

		assertTrue(out, out.contains("name=Faktury CC") && out.contains("activityprocessid=cc_p1"));
		assertFalse(out, out.contains("cc_p2"));
		assertTrue(out, out.endsWith("size=1\n"));
	}
}
