/*
 * Checks that DataChooserAkcja picks its actions by the suffix of activityId. The discrepancy
 * acceptance offers three actions; with the first argument 1, one row is left out while size still
 * reports 3. The plain acceptance offers two.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserAkcjaTest extends HostTestSupport {

	@Test
	public void offersTheDiscrepancyActionsOnlyAtTheDiscrepancyAcceptance() throws Exception {
		assertEquals("{akcja=Obciąż pracownika}\n{akcja=Do modyfikacji}\nsize=3\n",
				host("chooser", DataChooserAkcja.class.getName(), "1", "10", "activityId=dca_1_agri_fakt_akceptRozb"));
		assertEquals("{akcja=Potwierdzam}\n{akcja=Odrzucam}\nsize=2\n",
				host("chooser", DataChooserAkcja.class.getName(), "0", "10", "activityId=dca_2_agri_fakt_akceptacja"));
	}
}
