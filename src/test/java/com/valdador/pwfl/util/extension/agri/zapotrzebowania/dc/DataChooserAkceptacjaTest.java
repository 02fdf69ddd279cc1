/*
 * Checks which decisions DataChooserAkceptacja offers for a request line, given the activity and
 * the line's t1_status_sap; each row prints as a map, followed by a size line.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserAkceptacjaTest extends HostTestSupport {

	/**
	 * Asks for rows from 0, at most 10.
	 */
	private String choices(String activityId, String statusSap) throws Exception {
		return host("chooser", DataChooserAkceptacja.class.getName(), "0", "10", "activityId=" + activityId, "t1_status_sap=" + statusSap);
	}

	@Test
	public void offersTheDecisionsTheLinesStatusInSapAllows() throws Exception {
		// In the plain acceptance activity, with no SAP status, the choices are accept or reject.
		assertEquals("{t1_akceptacja=Akceptuję}\n{t1_akceptacja=Odrzucam}\nsize=2\n", choices("1_agri_zapot_akceptacja", ""));
		// a line SAP sent back: 01 can only be deleted, 02 and 03 accepted again or deleted, 04 closed
		assertEquals("{t1_akceptacja=Do usunięcia}\nsize=1\n", choices("1_agri_zapot_modZwrotSap", "01-Zablokowana"));
		assertEquals("{t1_akceptacja=Do akceptacji}\n{t1_akceptacja=Do usunięcia}\nsize=2\n",
				choices("1_agri_zapot_modZwrotSap", "03-Zmieniona cena"));
		assertEquals("{t1_akceptacja=Do zamknięcia}\nsize=1\n", choices("1_agri_zapot_modZwrotSap", "04-Zrealizowana"));
	}
}
