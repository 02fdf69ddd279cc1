/*
 * Tests the user-change admin pieces. GetUsersForProcess is checked as a search of active users,
 * ChangeActivityUserApplication is run on an admin activity to reassign activities, and
 * GetActivitiesByUser reads back who holds what. setUp runs before each test and loads three
 * users, one with active = 0. It also loads two processes with activities in states 1000001,
 * 1000003 and 1000007, plus an admin process whose activity hosts the application.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class ChangeActivityUserTest extends HostTestSupport {

	@Before
	public void setUp() throws Exception {
		// The first user also holds an activity in state 1000007, yet the move test expects that
		// activity not to reach the new user.
		sql("INSERT INTO UserTable (userid, firstname, lastname, active) VALUES ('cu_jan', 'Jan', 'Kowal', 1);"
				+ "INSERT INTO UserTable (userid, firstname, lastname, active) VALUES ('cu_anna', 'Anna', 'Kowalska', 1);"
				+ "INSERT INTO UserTable (userid, firstname, lastname, active) VALUES ('cu_ewa', 'Ewa', 'Kowalczyk', 0);"
				+ "INSERT INTO Processes (Id, ProcessDefinitionId, Name, State) VALUES ('cu_p1', 'faktury', 'Faktury CU', '1000000');"
				+ "INSERT INTO Processes (Id, ProcessDefinitionId, Name, State) VALUES ('cu_p2', 'umowy', 'Umowy', '1000000');"
				+ "INSERT INTO Processes (Id, ProcessDefinitionId, Name, State) VALUES ('cu_adm', 'admin', 'Zmiana', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cu_a1', 'cu_p1', 'akceptacja', 'Akceptacja', '1000001');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cu_a2', 'cu_p1', 'opis', 'Opis', '1000003');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cu_a3', 'cu_p1', 'rejestracja', 'Rejestracja', '1000007');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cu_a4', 'cu_p2', 'akceptacja', 'Akceptacja', '1000001');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('cu_adm1', 'cu_adm', 'zmiana', 'Zmiana', '1000001');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cu_a1', 'cu_p1', 'cu_jan');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cu_a2', 'cu_p1', 'cu_jan');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cu_a3', 'cu_p1', 'cu_jan');"
				+ "INSERT INTO AssignmentsTable (activityid, activityprocessid, resourceid) VALUES ('cu_a4', 'cu_p2', 'cu_anna');");
	}

	@Test
	public void findsActiveUsersByNamePart() throws Exception {
		// 'kowal' is matched regardless of case against 'Kowal', 'Kowalska' and 'Kowalczyk', but
		// the user with active = 0 is left out.
		String out = host("chooser", GetUsersForProcess.class.getName(), "0", "10", "newresourceid=kowal");

		assertTrue(out, out.contains("newresourceid=cu_jan") && out.contains("realname=Anna Kowalska"));
		assertFalse(out, out.contains("cu_ewa"));
		assertTrue(out, out.endsWith("size=2\n"));
	}

	@Test
	public void movesTheMatchingActivitiesToTheNewUser() throws Exception {
		// After the process and activity ids, the values select processes by the name 'Faktury
		// CU'; the old and new logins sit in the seventh and eighth values. The result is read
		// from the p8 entry of the output.
		String out = app("cu_adm", "cu_adm1", "Faktury CU", "",
				"", "", "cu_jan", "cu_anna", "", "admin", "Przepisano");

		assertTrue(out, out.contains("p8=ok"));
		String rows = host("chooser", GetActivitiesByUser.class.getName(), "0", "10", "resourceid=cu_anna",
				"--key", "activityid=");
		// cu_a1 and cu_a2 move over from the first user, cu_a4 already belonged to the new user,
		// and cu_a3 stays behind, so size is 3.
		assertTrue(rows, rows.contains("cu_a1") && rows.contains("cu_a2") && rows.contains("cu_a4"));
		assertTrue(rows, rows.endsWith("size=3\n"));
	}

	@Test
	public void reportsAnErrorWhenTheNewUserIsInactive() throws Exception {
		// This run names process cu_p2 and gives no old user, with the inactive user as the
		// target.
		String out = app("cu_adm", "cu_adm1", "", "cu_p2",
				"", "", "", "cu_ewa", "", "admin", "");

		assertTrue(out, out.contains("p8=error"));
		String rows = host("chooser", GetActivitiesByUser.class.getName(), "0", "10", "resourceid=cu_anna",
				"--key", "activityid=");
		// cu_a4 still belongs to its former holder, so nothing moved.
		assertTrue(rows, rows.contains("cu_a4"));
	}

	/**
	 * The application is named by a string rather than a class literal, and its arguments follow
	 * 'app' and that name.
	 */
	private String app(String... values) throws Exception {
		String name = "com.talrarex.util.extension.admProcess.changeUser.ChangeActivityUserApplication";
		String[] args = new String[values.length + 2];
		args[0] = "app";
		args[1] = name;
		System.arraycopy(values, 0, args, 2, values.length);
		return host(args);
	}
}
