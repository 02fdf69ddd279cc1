package com.valdador.pwfl.util.extension.agri.faktury;

/** SQL of an agri invoice process (definition agri_fakt) with one open activity and its text variables. */
class AgriInvoice {

	static String process(String p, String a, String... namesAndValues) {
		StringBuilder sb = new StringBuilder("DELETE FROM pm_activitycomments WHERE processId = '" + p + "';"
				+ "DELETE FROM pm_idx_agri_fakt WHERE processId = '" + p + "'; DELETE FROM pm_docs_processes WHERE processId = '" + p + "';"
				+ "DELETE FROM ProcessVariables WHERE ProcessId = '" + p + "'; DELETE FROM ActivityVariables WHERE ActivityId = '" + a + "';"
				+ "DELETE FROM Activities WHERE Id = '" + a + "'; DELETE FROM Processes WHERE Id = '" + p + "';"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + p + "', 'agri_fakt', 'agri_fakt', 'Faktury agri', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + a + "', '" + p + "', 'automat', 'Automat', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('" + p + "', 'ProccessId', '" + p + "')");
		for (int i = 0; i < namesAndValues.length; i += 2)
			sb.append(", ('" + p + "', '" + namesAndValues[i] + "', '" + namesAndValues[i + 1] + "')");
		return sb.append(";").toString();
	}
}
