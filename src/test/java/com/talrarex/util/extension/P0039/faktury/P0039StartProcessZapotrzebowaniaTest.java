/*
 * Runs the step that starts a purchase request from an invoice process. It checks that exactly one
 * new request carries the invoice's responsible person and vendor under the request's own variable
 * names.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039StartProcessZapotrzebowaniaTest extends HostTestSupport {

	@Test
	public void startsAPurchaseRequestForTheResponsiblePersonWithTheInvoicesVendor() throws Exception {
		// The MERGE registers the ax_zapot definition that the step starts; the invoice's order
		// number in t1_nr_zamowienia is empty.
		sql("MERGE INTO ProcessDefinitions (PackageId, ProcessDefinitionId, Name) KEY (ProcessDefinitionId) VALUES ('Animex_zapotrzebowania', 'ax_zapot', 'Zapotrzebowania');"
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('sz_p1', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('sz_a1', 'sz_p1', 'zapotrzebowanie', 'Zapotrzebowanie', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('sz_p1', 't1_nr_zamowienia', ''),"
				+ " ('sz_p1', 'osoba_odpowiedzialna_login', 'sz_jan'), ('sz_p1', 'osoba_odpowiedzialna', 'Jan Kowal'),"
				+ " ('sz_p1', 'nazwa_dostawcy', 'Papiernik'), ('sz_p1', 'nr_dostawcy_sap', '100200'), ('sz_p1', 'nip_dostawcy_sap', '123-456-78-90');");

		host("app", P0039StartProcessZapotrzebowania.class.getName(), "sz_p1", "sz_a1");

		String created = column("SELECT p.Id FROM Processes p JOIN ProcessVariables v ON v.ProcessId = p.Id"
				+ " WHERE p.ProcessDefinitionId = 'ax_zapot' AND p.State = '1000000' AND v.Name = 'zapotrzebowanie_dla_login' AND v.VarValue = 'sz_jan'");
		// The query returns one line per process, so this pattern holds only when exactly one
		// request was created.
		assertTrue(created, created.matches("[^\n]+\n"));
		// trim drops the trailing newline to leave the bare process id.
		Map<String, Object> request = processVariables(created.trim());
		// The names differ between the two processes: osoba_odpowiedzialna becomes
		// tworzacy_zapotrzebowanie, nr_dostawcy_sap becomes numer_dostawcy_sap and
		// nip_dostawcy_sap becomes nip_dostawcy.
		assertEquals("Jan Kowal", request.get("tworzacy_zapotrzebowanie"));
		assertEquals("100200", request.get("numer_dostawcy_sap"));
		assertEquals("123-456-78-90", request.get("nip_dostawcy"));
		assertEquals("Papiernik", request.get("nazwa_dostawcy"));
	}
}
