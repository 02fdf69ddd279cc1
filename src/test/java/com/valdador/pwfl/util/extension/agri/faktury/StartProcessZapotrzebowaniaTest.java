/*
 * Checks that StartProcessZapotrzebowania, run on an invoice activity, starts a process of
 * definition agri_zapot. It also checks that the new process gets the invoice's responsible person
 * and supplier, partly under different variable names.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.workflow.EngineDatabase;

public class StartProcessZapotrzebowaniaTest extends HostTestSupport {

	@Test
	public void startsAPurchaseRequestForTheResponsiblePersonWithTheInvoicesVendor() throws Exception {
		sql(AgriInvoice.process("spz_p1", "spz_a1", "osoba_odpowiedzialna_login", "spz_jkowal", "osoba_odpowiedzialna", "Jan Kowal",
				"nazwa_dostawcy", "Agro Sp. z o.o.", "miasto", "Opole", "kod_pocztowy", "45-001", "ulica", "Polna 1", "kraj", "PL",
				"nr_dostawcy_sap", "100300", "nip_dostawcy_sap", "754-000-00-00", "waluta", "PLN")
				+ "MERGE INTO ProcessDefinitions (PackageId, ProcessDefinitionId, Name) KEY (ProcessDefinitionId)"
				+ " VALUES ('Agri_zapotrzebowania', 'agri_zapot', 'Zapotrzebowania agri');");

		host("app", StartProcessZapotrzebowania.class.getName(), "spz_p1", "spz_a1");

		// The started process is found by definition agri_zapot and by zapotrzebowanie_dla_login
		// holding the invoice's osoba_odpowiedzialna_login. The only selected column is the Id,
		// which the next line reads.
		Map<String, Object> created = EngineDatabase.queryOne("SELECT p.Id FROM Processes p JOIN ProcessVariables v ON v.ProcessId = p.Id"
				+ " WHERE p.ProcessDefinitionId = 'agri_zapot' AND v.Name = 'zapotrzebowanie_dla_login' AND v.VarValue = 'spz_jkowal'");
		Map<String, Object> request = processVariables((String) created.values().iterator().next());
		// Names change on the way: osoba_odpowiedzialna_login becomes
		// tworzacy_zapotrzebowanie_login and osoba_odpowiedzialna becomes zapotrzebowanie_dla.
		// Likewise nr_dostawcy_sap becomes numer_dostawcy_sap and nip_dostawcy_sap becomes
		// nip_dostawcy.
		assertEquals("spz_jkowal", request.get("tworzacy_zapotrzebowanie_login"));
		assertEquals("Jan Kowal", request.get("zapotrzebowanie_dla"));
		assertEquals("100300", request.get("numer_dostawcy_sap"));
		assertEquals("754-000-00-00", request.get("nip_dostawcy"));
		assertEquals("Agro Sp. z o.o.", request.get("nazwa_dostawcy"));
	}
}
