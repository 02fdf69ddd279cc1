/*
 * Posts a process id, an invoice number and a payer number to the duplicates endpoint. It checks
 * the XML answer: the count of other processes with the same pair, and the entry dates of the
 * first three.
 */
package com.talrarex.servlet.extension.AX.korekty;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class AXZadanieKorektyFindDuplicatesTest extends WebTestSupport {

	@Test
	public void countsTheOtherRequestsForTheInvoiceAndPayerAndListsTheFirstThree() throws Exception {
		StringBuilder script = new StringBuilder();
		// Five processes share the invoice and the payer. Their creation times rise by one per
		// index, and so do their entry days.
		for (int i = 0; i < 5; i++) {
			script.append("INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, State, Created) VALUES ('zkd_p" + i
					+ "', 'ax_zadania_korekty', 'ax_zadkor', '1000000', " + (1700000000000L + i) + ");"
					+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('zkd_p" + i + "', 'zo_numer_faktury', 'zkd/FV/1'),"
					+ " ('zkd_p" + i + "', 'zo_numer_platnika_sap', 'zkd_200'), ('zkd_p" + i + "', 'zo_data_wprowadzenia', '2024-02-0" + (i + 1) + "');");
		}
		sql(script.toString());

		// zkd_p1 asks, so four others remain. The message lists p0, p2 and p3 and leaves p4 out.
		String xml = post("/AXZadanieKorektyFindDuplicates", "param", "zkd_p1", "param1", "zkd/FV/1", "param2", "zkd_200");

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ajax-response><response>"
				+ "<item><name>ilosc</name><value>4</value></item>"
				+ "<item><name>message</name><value>1 ) Data wprowadzenia: 2024-02-01\n2 ) Data wprowadzenia: 2024-02-03\n"
				+ "3 ) Data wprowadzenia: 2024-02-04</value></item></response></ajax-response>", xml);
		// An unknown payer gives a zero count and no message item.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ajax-response><response>"
				+ "<item><name>ilosc</name><value>0</value></item></response></ajax-response>",
				post("/AXZadanieKorektyFindDuplicates", "param", "zkd_p1", "param1", "zkd/FV/1", "param2", "zkd_999"));
	}
}
