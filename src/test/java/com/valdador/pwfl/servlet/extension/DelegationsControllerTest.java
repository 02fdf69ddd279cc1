/*
 * Checks that CheckDelegations answers plain-text true only for the pair stored in
 * pm_userDelegations: dlg_anna with dlg_jan matches, and dlg_anna with dlg_ewa does not.
 */
package com.valdador.pwfl.servlet.extension;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class DelegationsControllerTest extends WebTestSupport {

	@Test
	public void answersWhetherTheUserDelegatedToTheCurrentUser() throws Exception {
		sql("INSERT INTO pm_userDelegations (sUser, sDelegatedUser) VALUES ('dlg_anna', 'dlg_jan');");

		assertEquals("true", get("/custom/delegations/CheckDelegations", "userFromTable", "dlg_anna", "currentUser", "dlg_jan"));
		assertEquals("false", get("/custom/delegations/CheckDelegations", "userFromTable", "dlg_anna", "currentUser", "dlg_ewa"));
	}
}
