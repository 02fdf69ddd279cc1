/*
 * Runs PreprocessData as an app on two seeded invoice activities and checks the process variables
 * it leaves. A scanned document whose barcode carries a known unit letter gets dzialanie FAKTURA
 * and that unit's code. An activity with no document gets NIEZNANE.
 */
package com.valdador.pwfl.util.extension.agri.faktury;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class PreprocessDataTest extends HostTestSupport {

	@Test
	public void takesAScannedInvoiceWithTheUnitOfItsBarcode() throws Exception {
		// The barcode holds the letter Q of unit 4390. The document row ties document 1 of class
		// 9301 to this process and activity, and the class's index table links that document to
		// file 9301.
		sql(AgriInvoice.process("ppd_p1", "ppd_a1", "nr_barcode", "AQ0009301", "jednostka_gospodarcza", "")
				+ "INSERT INTO pm_cust_jednostki (kod, kod_litera) VALUES ('4390', 'Q');"
				+ "MERGE INTO pm_docclasses (id, docClassName) KEY (id) VALUES (9301, 'Faktury agri ppd');"
				+ "MERGE INTO pm_files (id, fileName) KEY (id) VALUES (9301, 'faktura.pdf');"
				+ "CREATE TABLE IF NOT EXISTS pm_idx0009301 (id BIGINT IDENTITY PRIMARY KEY, fileid BIGINT);"
				+ "MERGE INTO pm_idx0009301 (id, fileid) KEY (id) VALUES (1, 9301);"
				+ "INSERT INTO pm_docs_processes (docId, docclassId, processId, activityId) VALUES (1, 9301, 'ppd_p1', 'ppd_a1');");

		host("app", PreprocessData.class.getName(), "ppd_p1", "ppd_a1");

		Map<String, Object> process = processVariables("ppd_p1");
		assertEquals("FAKTURA", process.get("dzialanie"));
		assertEquals("4390", process.get("jednostka_gospodarcza"));
	}

	@Test
	public void marksAnActivityWithoutADocumentAsUnknown() throws Exception {
		sql(AgriInvoice.process("ppd_p2", "ppd_a2", "nr_barcode", ""));

		host("app", PreprocessData.class.getName(), "ppd_p2", "ppd_a2");

		assertEquals("NIEZNANE", processVariables("ppd_p2").get("dzialanie"));
	}
}
