/*
 * Signs in through the web helper, drives the add and delete substitution actions, and checks the
 * page text they render.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class DelegationActionsTest extends WebTestSupport {

	@Before
	public void users() throws Exception {
		// Both users have names, so listed rows show each login with a full name; dlg_jan is
		// signed in for every test.
		sql("INSERT INTO UserTable (userid, firstname, lastname) VALUES ('dlg_jan', 'Jan', 'Kowal');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('dlg_anna', 'Anna', 'Nowak');");
		login("dlg_jan");
	}

	@Test
	public void addsAndDeletesTheSubstitutionOfTheSignedInUser() throws Exception {
		// Wildcards for process and role and an empty start. The row pattern accepts any start, so
		// only the finish is fixed.
		String page = post("/AddDelegation.do", "usernameId", "dlg_jan", "delegatedUserName", "dlg_anna",
				"processName", "*", "participantName", "*", "startDate", "", "finishDate", "2099-12-31");

		assertTrue(page, page.contains("Dodano zastępstwo."));
		Matcher row = Pattern.compile("id=(\\d+) substituted=dlg_jan \\(Jan Kowal\\) substitute=dlg_anna \\(Anna Nowak\\)"
				+ " process=\\* role=\\* start=\\S+ \\S+ finish=2099-12-31 00:00").matcher(page);
		assertTrue(page, row.find());

		// The id captured from the row selects the delegation to delete; afterwards the substitute
		// must be gone from the page.
		page = get("/DeleteDelegation.do", "delegationId", row.group(1));

		assertFalse(page, page.contains("dlg_anna"));
	}

	@Test
	public void refusesAFinishBeforeTheStart() throws Exception {
		// A finish before the start is refused with a message, and no row is added.
		String page = post("/AddDelegation.do", "usernameId", "dlg_jan", "delegatedUserName", "dlg_anna",
				"processName", "*", "participantName", "*", "startDate", "2099-06-01", "finishDate", "2099-05-01");

		assertTrue(page, page.contains("Data zakończenia jest wcześniejsza niż data rozpoczęcia."));
		assertFalse(page, page.contains("dlg_anna"));
	}

	@Test
	public void showsAnAdministratorTheSubstitutionsOfOthers() throws Exception {
		// System.Admin lets dlg_adm, who is not dlg_jan, add dlg_jan's substitution and see it
		// listed with both names.
		sql("INSERT INTO pm_rights (rightname, userid) VALUES ('System.Admin', 'dlg_adm');");
		login("dlg_adm");

		String page = post("/AddDelegation.do", "usernameId", "dlg_jan", "delegatedUserName", "dlg_anna",
				"processName", "*", "participantName", "*", "startDate", "", "finishDate", "");

		assertTrue(page, page.contains("substituted=dlg_jan (Jan Kowal) substitute=dlg_anna (Anna Nowak)"));
	}
}
