/*
 * Posts a place code to /SetPlaceInArchive and checks that its parts come back as XML name/value
 * items.
 */
package com.valdador.pwfl.servlet.extension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class SetPlaceInArchiveTest extends WebTestSupport {

	@Test
	public void splitsThePlaceCodeIntoItsSixFields() throws Exception {
		// The code is split at each hyphen and the parts are paired in order with the names split
		// at each semicolon. So the third part, K3, goes to pojemnik and the sixth, M6, goes to
		// miejsce.
		String xml = post("/SetPlaceInArchive", "param", "S1-P2-K3-N4-KAT5-M6",
				"dest", "szafa;polka;pojemnik;numer;katalog;miejsce");

		assertTrue(xml, xml.contains("<item><name>szafa</name><value>S1</value></item>"));
		assertTrue(xml, xml.contains("<item><name>pojemnik</name><value>K3</value></item>"));
		assertTrue(xml, xml.contains("<item><name>miejsce</name><value>M6</value></item>"));
	}
}
