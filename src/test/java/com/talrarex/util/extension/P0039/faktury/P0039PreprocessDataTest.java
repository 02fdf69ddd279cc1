/*
 * Runs the preprocess step of an invoice process through the host helper and reads back the
 * process variables it sets. Both tests seed the same invoice, registered from barcode F2000123.
 * They differ in whether a scanned document is linked to the process and whether a mail id is
 * present.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class P0039PreprocessDataTest extends HostTestSupport {

	/** Invoice pp_p1 registered from barcode F2000123; with a scanned document attached if asked. */
	static String invoice(boolean withDocument, String idMaila) {
		// The unit table has one row, letter '2' for unit PP20, and class 3901 has one indexed
		// document whose file is 3901; withDocument adds the link of that document to activity
		// pp_a1 of the process.
		return "INSERT INTO pm_cust_jednostki (kod, kod_litera) VALUES ('PP20', '2');"
				+ "MERGE INTO pm_docclasses (id, docClassName) KEY (id) VALUES (3901, 'Faktury PP');"
				+ "CREATE TABLE IF NOT EXISTS pm_idx0003901 (id BIGINT IDENTITY PRIMARY KEY, fileid BIGINT);"
				+ "MERGE INTO pm_files (id, fileName) KEY (id) VALUES (3901, 'faktura.pdf'); MERGE INTO pm_idx0003901 (id, fileid) KEY (id) VALUES (1, 3901);"
				+ (withDocument ? "INSERT INTO pm_docs_processes (docId, docclassId, processId, activityId) VALUES (1, 3901, 'pp_p1', 'pp_a1');" : "")
				+ "INSERT INTO Processes (Id, PackageId, ProcessDefinitionId, Name, State) VALUES ('pp_p1', 'P0039', 'ax_fakt', 'Faktura', '1000000');"
				+ "INSERT INTO Activities (Id, ProcessId, ActivityDefinitionId, Name, State) VALUES ('pp_a1', 'pp_p1', 'preprocess', 'Przygotowanie', '1000001');"
				+ "INSERT INTO ProcessVariables (ProcessId, Name, VarValue) VALUES ('pp_p1', 'nr_barcode', 'F2000123'), ('pp_p1', 'id_dokumentu', 'F2000123'),"
				+ " ('pp_p1', 'efaktura', 'NIE'), ('pp_p1', 'id_maila', '" + idMaila + "');";
	}

	@Test
	public void aScannedInvoiceGetsItsBusinessUnitFromTheBarcode() throws Exception {
		sql(invoice(true, ""));

		// The step receives the process id first, then the activity id.
		host("app", P0039PreprocessData.class.getName(), "pp_p1", "pp_a1");

		Map<String, Object> process = processVariables("pp_p1");
		assertEquals("FAKTURA", process.get("dzialanie"));
		assertEquals("PP20", process.get("jednostka_gospodarcza"));
		assertEquals("F2000123", process.get("id_dokumentu"));
	}

	@Test
	public void aMailedInvoiceWithoutDocumentIsUnknownAndElectronic() throws Exception {
		sql(invoice(false, "mail-77"));

		host("app", P0039PreprocessData.class.getName(), "pp_p1", "pp_a1");

		Map<String, Object> process = processVariables("pp_p1");
		// With no linked document and a mail id, the action is NIEZNANE and the id's leading F
		// becomes E, so F2000123 gives E2000123, while the barcode is replaced by a text label.
		assertEquals("NIEZNANE", process.get("dzialanie"));
		assertEquals("E2000123", process.get("id_dokumentu"));
		assertEquals("Faktura elektroniczna", process.get("nr_barcode"));
	}
}
