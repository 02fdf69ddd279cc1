/*
 * Checks that DataChooserRodzajKorekty filters the virtual table of correction kinds by the typed
 * text, ignoring case, and keeps the table's order.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserRodzajKorektyTest extends HostTestSupport {

	/** The kinds of correction kept in the virtual table, in the order they were added. */
	public static final String KINDS = "MERGE INTO pm_vtables (name) KEY (name) VALUES ('tab_fakt_rodzaje_korekt');"
			+ "MERGE INTO pm_vcolumns (tablename, name) KEY (tablename, name) VALUES ('tab_fakt_rodzaje_korekt', 'kol_rodzaj_korekty');"
			+ "INSERT INTO pm_vrecords (id, tablename) VALUES (7101, 'tab_fakt_rodzaje_korekt'), (7102, 'tab_fakt_rodzaje_korekt'),"
			+ " (7103, 'tab_fakt_rodzaje_korekt'), (7104, 'tab_kraje_ue');"
			+ "INSERT INTO pm_vvalues (recordid, columnname, cellvalue) VALUES (7101, 'kol_rodzaj_korekty', 'Korekta ceny'),"
			+ " (7102, 'kol_rodzaj_korekty', 'Zwrot towaru'), (7103, 'kol_rodzaj_korekty', 'Korekta ilosci'),"
			+ " (7104, 'kol_rodzaj_korekty', 'Korekta obca');";

	@Test
	public void offersTheKindsOfCorrectionThatHoldTheTypedText() throws Exception {
		sql(KINDS);

		// KOREKTA in capitals still matches "Korekta ceny" and "Korekta ilosci". "Zwrot towaru"
		// lacks the text, and "Korekta obca" is record 7104 of the other table tab_kraje_ue, so
		// neither is offered.
		String out = host("chooser", DataChooserRodzajKorekty.class.getName(), "0", "10", "rodzaj_korekty=KOREKTA");

		// Record 7101 precedes 7103, and the rows come out in that order.
		assertEquals("{rodzaj_korekty=Korekta ceny}\n{rodzaj_korekty=Korekta ilosci}\nsize=2\n", out);
	}
}
