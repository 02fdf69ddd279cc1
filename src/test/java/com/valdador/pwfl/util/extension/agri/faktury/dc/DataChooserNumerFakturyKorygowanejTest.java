/*
 * Checks that DataChooserNumerFakturyKorygowanej lists SAP invoice numbers for the supplier given
 * in nr_dostawcy_sap. Each offered row pairs the SAP number with the invoice's own number, and
 * only the row whose header status is 99 is expected.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserNumerFakturyKorygowanejTest extends HostTestSupport {

	@Test
	public void offersTheSuppliersInvoicesSapMarkedForCorrection() throws Exception {
		// FV/1 belongs to supplier D1 with status 99, FV/2 to D1 with status 10, and FV/3 to
		// supplier D2. The filter d1 is lowercase, yet FV/1 is still expected and is the only row.
		sql("INSERT INTO pm_idx_agri_fakt (processId, nr_faktury, nr_faktury_sap, rok_fiskalny, nr_dostawcy_sap, nazwa_dostawcy)"
				+ " VALUES ('nfk1', 'FV/1', '5100000001', '2024', 'D1', 'Dostawca'), ('nfk2', 'FV/2', '5100000002', '2024', 'D1', 'Dostawca'),"
				+ " ('nfk3', 'FV/3', '5100000003', '2024', 'D2', 'Inny');"
				+ "INSERT INTO pm_cust_fakt_naglowek (nr_faktury_sap, rok_fiskalny, status) VALUES ('5100000001', '2024', '99'),"
				+ " ('5100000002', '2024', '10'), ('5100000003', '2024', '98');");

		String out = host("chooser", DataChooserNumerFakturyKorygowanej.class.getName(), "0", "10", "nr_dostawcy_sap=d1");

		assertTrue(out, out.contains("nr_faktury_korygowanej=5100000001") && out.contains("nr_faktury_pierwotnej=FV/1"));
		assertTrue(out, !out.contains("5100000002") && !out.contains("5100000003") && out.endsWith("size=1\n"));
	}
}
