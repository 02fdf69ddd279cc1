package com.valdador.pwfl.util.extension.agri.faktury;

/** SQL of an agri invoice process (definition agri_fakt) with one open activity and its text variables. */
class AgriInvoice {

	/**
	 * namesAndValues alternates name and value. An odd count throws
	 * ArrayIndexOutOfBoundsException, and no pairs leave an empty VALUES list. Values are pasted
	 * into the SQL as they are, so they must not contain an apostrophe.
	 */
	static String process(String p, String a, String... namesAndValues) {
		StringBuilder sb = new StringBuilder("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('" + p + "', 'agri_fakt', 'agri_fakt', 'Faktury agri', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('" + a + "', '" + p + "', 'automat', 'Automat', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ");
		for (int i = 0; i < namesAndValues.length; i += 2)
			sb.append((i == 0 ? "" : ", ") + "('" + p + "', '" + namesAndValues[i] + "', '" + namesAndValues[i + 1] + "')");
		return sb.append(";").toString();
	}
}
