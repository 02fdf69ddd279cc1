/*
 * Checks that P0039DataChooserRodzajKorekty pages the correction kinds seeded from
 * DataChooserRodzajKorektyTest.KINDS, while its size line reports the count before paging.
 */
package com.talrarex.util.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;
import com.valdador.pwfl.util.extension.agri.faktury.dc.DataChooserRodzajKorektyTest;

public class P0039DataChooserRodzajKorektyTest extends HostTestSupport {

	@Test
	public void pagesTheKindsOfCorrectionButCountsThemAll() throws Exception {
		sql(DataChooserRodzajKorektyTest.KINDS);

		// Offset 1, limit 1 and filter 'o' return a single row, the second match, yet the output
		// ends with size=3 rather than the 1 row shown.
		String out = host("chooser", P0039DataChooserRodzajKorekty.class.getName(), "1", "1", "rodzaj_korekty=o");

		assertEquals("{rodzaj_korekty=Zwrot towaru}\nsize=3\n", out);
	}
}
