/*
 * Checks DataChooserTypDekretacji: types P and F are offered with the group labels Element PSP and
 * Zlecenie CO, while K, marked 'N' in its last column, is left out.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserTypDekretacjiTest extends HostTestSupport {

	@Test
	public void offersTheAgriPostingTypesWithTheirGroup() throws Exception {
		sql("INSERT INTO pm_cust_typ_dekretacji VALUES ('P', 'TDA projekt', 'Agri'), ('F', 'TDA zlecenie', 'Y'), ('K', 'TDA konto', 'N');");

		String out = host("chooser", DataChooserTypDekretacji.class.getName(), "0", "50");

		assertTrue(out, out.contains("{oznaczenie=TDA projekt, typ_dekretacja=P, grupa_dekretacja=Element PSP}"));
		assertTrue(out, out.contains("{oznaczenie=TDA zlecenie, typ_dekretacja=F, grupa_dekretacja=Zlecenie CO}"));
		assertTrue(out, !out.contains("TDA konto"));
	}
}
