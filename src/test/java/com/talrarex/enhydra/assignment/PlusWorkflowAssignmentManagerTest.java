/*
 * Drives the assign host command for one process and activity, then checks which users get it and
 * what the engine tables hold. The tests cover role members, a redirect for an inactive user, an
 * added substitute, a variable named by the activity definition's AssignmentVariable attribute,
 * and the EmptyTaskUserName fallback for an unknown role.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.Before;
import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

public class PlusWorkflowAssignmentManagerTest extends HostTestSupport {

	/** Process asg_p1 with activity asg_a1; the role asg_rola held by asg_u1 and asg_u2. */
	@Before
	public void processAndRole() throws Exception {
		// pm_position_roles is filled by a join, so no generated ids are needed: both positions
		// get the role.
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State)"
				+ " VALUES ('asg_p1', 'asg_pkg', 'asg_def', 'Pudla', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State)"
				+ " VALUES ('asg_a1', 'asg_p1', 'asg_archiwizacja', 'Archiwizacja', '1000003');"
				+ "INSERT INTO UserTable (userid, active) VALUES ('asg_u1', 1), ('asg_u2', 1), ('asg_u3', 1), ('asg_u4', 1);"
				+ "INSERT INTO pm_roles (packageid, processdefid, roleid) VALUES ('asg_pkg', 'asg_def', 'asg_rola');"
				+ "INSERT INTO pm_positions (name, userid) VALUES ('Archiwista', 'asg_u1'), ('Archiwista', 'asg_u2');"
				+ "INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r"
				+ " WHERE p.userid IN ('asg_u1', 'asg_u2') AND r.roleid = 'asg_rola';");
	}

	@Test
	public void assignsTheUsersOfTheRole() throws Exception {
		// The output lists one login per line, in this order. Two rows in AssignmentsTable confirm
		// the assignments were stored.
		assertEquals("asg_u1\nasg_u2\n", host("assign", "asg_p1", "asg_a1", "asg_rola"));
		assertEquals(2, EngineDatabase.query("SELECT * FROM AssignmentsTable WHERE activityid = 'asg_a1'").size());
	}

	@Test
	public void redirectsAnInactiveUserAndAddsSubstitutes() throws Exception {
		// asg_u2 becomes inactive, with a redirect to asg_u3 for this definition and one to asg_u4
		// for another definition; asg_u1 gets asg_u4 as a substitute.
		sql("UPDATE UserTable SET active = 0 WHERE userid = 'asg_u2';"
				+ "INSERT INTO pm_activity_redirections (userid, redirecteduser, processdefid) VALUES ('asg_u2', 'asg_u3', 'asg_def');"
				+ "INSERT INTO pm_activity_redirections (userid, redirecteduser, processdefid) VALUES ('asg_u2', 'asg_u4', 'inny');"
				+ "INSERT INTO pm_userDelegations (sUser, sDelegatedUser) VALUES ('asg_u1', 'asg_u4');");

		// Only the redirect for asg_def applies, so asg_u3 replaces asg_u2 and asg_u4 joins as
		// asg_u1's substitute. The redirect row alone has REDIRECTION=true.
		assertEquals("asg_u1\nasg_u3\nasg_u4\n", host("assign", "asg_p1", "asg_a1", "asg_rola"));
		assertEquals("[{USERID=asg_u1, DELEGATEDUSER=asg_u4, REDIRECTION=false},"
				+ " {USERID=asg_u2, DELEGATEDUSER=asg_u3, REDIRECTION=true}]", EngineDatabase.query("SELECT userid,"
				+ " delegateduser, redirection FROM pm_delegatedactivities WHERE activityid = 'asg_a1' ORDER BY userid").toString());
	}

	@Test
	public void takesTheUsersOfTheVariableTheActivityDefinitionNames() throws Exception {
		sql("INSERT INTO ActivityDefinitionAttributes VALUES ('asg_def', 'asg_archiwizacja', 'AssignmentVariable', 'archiwista_przypisanie');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('asg_p1', 'archiwista_przypisanie', 'asg_u3;asg_nikt;asg_u1');");

		// The unknown login in the middle is skipped and the variable's order kept. The role is
		// not used, since the variable names users.
		assertEquals("asg_u3\nasg_u1\n", host("assign", "asg_p1", "asg_a1", "asg_rola"));
	}

	@Test
	public void givesWhatCannotBeResolvedToTheExistingEmptyTaskUsers() throws Exception {
		// The engine's properties are shared, so the old value is saved and restored in finally
		// for later tests.
		Properties settings = Shark.getInstance().getProperties();
		String emptyTaskUsers = settings.getProperty("EmptyTaskUserName");
		settings.setProperty("EmptyTaskUserName", "asg_nikt;asg_u4");
		try {
			// asg_brak is no role, so assignment falls to EmptyTaskUserName, whose unknown login
			// is dropped.
			assertEquals("asg_u4\n", host("assign", "asg_p1", "asg_a1", "asg_brak"));
		} finally {
			settings.setProperty("EmptyTaskUserName", emptyTaskUsers);
		}
	}
}
