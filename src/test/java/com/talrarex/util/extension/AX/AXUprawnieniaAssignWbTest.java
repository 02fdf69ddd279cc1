/*
 * Checks that running AXUprawnieniaAssignWb on an activity copies the business-owner logins from
 * the activity's table variable into a process variable, with repeated logins dropped.
 */
package com.talrarex.util.extension.AX;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class AXUprawnieniaAssignWbTest extends HostTestSupport {

	@Test
	public void writesTheDistinctBusinessOwnersOfTheTableToTheProcess() throws Exception {
		sql("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State)"
				+ " VALUES ('wb_p1', 'ax_uprawnienia', 'ax_upr', 'Uprawnienia', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State)"
				+ " VALUES ('wb_a1', 'wb_p1', 'przypisz_wb', 'Przypisanie WB', '1000001');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue)"
				+ " VALUES ('wb_a1', 'zo_SAP_t1_WlascicielBiznesowy', 'jkowal;anowak;jkowal');");

		host("app", AXUprawnieniaAssignWb.class.getName(), "wb_p1", "wb_a1");

		// The seeded list 'jkowal;anowak;jkowal' holds jkowal twice; the expected value keeps each
		// login once, in the order it first appears, so 'jkowal;anowak' and not the sorted
		// 'anowak;jkowal'.
		assertEquals("jkowal;anowak",
				processVariables("wb_p1").get("zo_WlascicielBiznesowy"));
	}
}
