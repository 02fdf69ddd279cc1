/*
 * Runs two invoice-form choosers through the host helper, which takes the chooser class, a start,
 * a page size and filter text, and returns each row in braces followed by a size line. One test
 * checks that a line's actions follow the task's activity id; the other seeds invoices and headers
 * and checks which posted invoices of a vendor can be corrected.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** The invoice form's choosers: the line actions and the posted invoice a correction corrects. */
public class P0039InvoiceChoosersTest extends HostTestSupport {

	@Test
	public void theActionsOfALineDependOnTheTask() throws Exception {
		String rozbieznosc = host("chooser", P0039DataChooserAkcja.class.getName(), "1", "5", "activityId=12_ax_fakt_akceptRozb");
		String akceptacja = host("chooser", P0039DataChooserAkcja.class.getName(), "0", "5", "activityId=12_ax_fakt_akceptacja");

		// size is 3 while two rows are printed for this request, which starts at 1; the acceptance
		// request starts at 0 and prints both of its 2.
		assertEquals("{akcja=Obciąż pracownika}\n{akcja=Do modyfikacji}\nsize=3\n", rozbieznosc);
		assertEquals("{akcja=Potwierdzam}\n{akcja=Odrzucam}\nsize=2\n", akceptacja);
	}

	@Test
	public void onlyPostedInvoicesOfTheVendorCanBeCorrected() throws Exception {
		// Vendor NK77 has headers with status 99, 20 and 98, and vendor NK78 has one with 99; only
		// 51NK0001 and 51NK0003 are expected, so status 20 and the other vendor are left out.
		sql("INSERT INTO pm_idx_ax_fakt (processId, nr_faktury, nr_faktury_sap, rok_fiskalny, nr_dostawcy_sap, nazwa_dostawcy) VALUES"
				+ " ('nk_p1', 'FV/7/2024', '51NK0001', '2024', 'NK77', 'Papiernik'), ('nk_p2', 'FV/8/2024', '51NK0002', '2024', 'NK77', 'Papiernik'),"
				+ " ('nk_p3', 'FV/9/2024', '51NK0003', '2024', 'NK77', 'Papiernik'), ('nk_p4', 'FV/1/2024', '51NK0004', '2024', 'NK78', 'Drukarz');"
				+ "INSERT INTO pm_cust_fakt_naglowek (nr_faktury_sap, rok_fiskalny, status) VALUES ('51NK0001', '2024', '99'),"
				+ " ('51NK0002', '2024', '20'), ('51NK0003', '2024', '98'), ('51NK0004', '2024', '99');");

		// The filter gives the vendor in lower case, yet the NK77 rows are found.
		String out = host("chooser", P0039DataChooserNumerFakturyKorygowanej.class.getName(), "0", "10", "nr_dostawcy_sap=nk77");

		String[] rows = out.split("\n");
		assertEquals(out, 3, rows.length);
		assertTrue(out, rows[0].contains("nr_faktury_korygowanej=51NK0001") && rows[0].contains("nr_faktury_pierwotnej=FV/7/2024")
				&& rows[0].contains("rok_faktury_korygowanej=2024"));
		assertTrue(out, rows[1].contains("nr_faktury_korygowanej=51NK0003"));
		assertEquals("size=2", rows[2]);
	}
}
