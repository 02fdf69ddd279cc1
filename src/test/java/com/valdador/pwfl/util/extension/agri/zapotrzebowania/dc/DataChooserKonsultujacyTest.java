/*
 * Checks DataChooserKonsultujacy's search of Agri group members by the text in konsultujacy: a
 * user matches by name or by the top unit of his position, and each row shows that top unit. With
 * WROC, Adam matches through Zakład Wrocław above Dział zakupów and Damian through Wrocławski;
 * Celina matches through neither.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

public class DataChooserKonsultujacyTest extends HostTestSupport {

	@Test
	public void findsAgriUsersByNameOrByTheirTopUnit() throws Exception {
		// MERGE keeps the seed from failing if the Agri group exists already.
		sql("MERGE INTO GroupTable (groupid) KEY (groupid) VALUES ('Agri');"
				+ "INSERT INTO pm_orgunits VALUES ('KONAG_WR', 'Zakład Wrocław', NULL);"
				+ "INSERT INTO pm_orgunits VALUES ('KONAG_ZAK', 'Dział zakupów', 'KONAG_WR');"
				+ "INSERT INTO pm_orgunits VALUES ('KONAG_KR', 'Zakład Kraków', NULL);"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('konag_adam', 'Adam', 'Wrona');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('konag_celina', 'Celina', 'Mróz');"
				+ "INSERT INTO UserTable (userid, firstname, lastname) VALUES ('konag_damian', 'Damian', 'Wrocławski');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Referent', 'konag_adam', 'KONAG_ZAK');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Kierownik', 'konag_celina', 'KONAG_KR');"
				+ "INSERT INTO pm_positions (name, userid, orgunitid) VALUES ('Specjalista', 'konag_damian', 'KONAG_KR');"
				+ "INSERT INTO UserGroupTable VALUES ('konag_adam', 'Agri');"
				+ "INSERT INTO UserGroupTable VALUES ('konag_celina', 'Agri');"
				+ "INSERT INTO UserGroupTable VALUES ('konag_damian', 'Agri');");

		// The upper-case WROC still finds 'Wrocław' and 'Wrocławski'.
		String out = host("chooser", DataChooserKonsultujacy.class.getName(), "0", "10", "konsultujacy=WROC");

		// Adam by the unit above his department, Damian by his name; Celina neither
		assertTrue(out, out.contains("jednostka=Zakład Wrocław") && out.contains("dane=Adam Wrona"));
		// Damian's row shows his own top unit, Zakład Kraków, though he matched by name.
		assertTrue(out, out.contains("jednostka=Zakład Kraków") && out.contains("login=konag_damian"));
		assertTrue(out, !out.contains("konag_celina"));
		assertTrue(out, out.endsWith("size=2\n"));
		// Two rows and the size line.
		assertEquals(out, 3, out.split("\n").length);
	}
}
