/*
 * Runs the agent class through the host app command on one activity. It then checks the three
 * process variables written from the plant's row of pm_amx_aplikacje.
 */
package com.talrarex.util.extension.AX;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class AXUprawnieniaAssignSWRAgentsTest extends HostTestSupport {

	/**
	 * Builds a process with one activity whose variable zo_Zaklad names the plant, runs the agent,
	 * and returns the process variables it left.
	 */
	private Map<String, Object> run(String processId, String zaklad) throws Exception {
		sql("INSERT INTO pm_amx_aplikacje VALUES ('swr_Z1', 'swr_it', 'swr_opiekun', 'swr_wb');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State)"
				+ " VALUES ('" + processId + "', 'ax_uprawnienia', 'ax_upr', 'Uprawnienia', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State)"
				+ " VALUES ('" + processId + "_a', '" + processId + "', 'przypisz_swr', 'Przypisanie SWR', '1000001');"
				+ "INSERT INTO ActivityVariables (ActivityId, Name, VarValue) VALUES ('" + processId + "_a', 'zo_Zaklad', '" + zaklad + "');");
		host("app", AXUprawnieniaAssignSWRAgents.class.getName(), processId, processId + "_a");
		return processVariables(processId);
	}

	@Test
	public void writesThePlantsItApproverOwnerAndAdministratorToTheProcess() throws Exception {
		Map<String, Object> context = run("swr_p1", "swr_Z1");
		// The row's second column becomes the IT approver, the third the administrator and the
		// fourth the business owner.
		assertEquals("swr_it", context.get("zo_SWR_OpiniujacyIT"));
		assertEquals("swr_wb", context.get("zo_SWR_OpiekunBiznesowy"));
		assertEquals("swr_opiekun", context.get("zo_SWR_AdministratorIt"));
	}

	@Test
	public void aPlantWithoutApplicationRowFallsBackToTheAdministrator() throws Exception {
		Map<String, Object> context = run("swr_p2", "swr_brak");
		// An unknown plant gives fallbackadm for both IT roles, and an empty string rather than
		// null for the business owner.
		assertEquals("fallbackadm", context.get("zo_SWR_OpiniujacyIT"));
		assertEquals("", context.get("zo_SWR_OpiekunBiznesowy"));
		assertEquals("fallbackadm", context.get("zo_SWR_AdministratorIt"));
	}
}
