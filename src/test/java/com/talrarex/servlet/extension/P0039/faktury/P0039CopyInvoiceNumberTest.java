/*
 * Checks that the endpoint answers with one XML item named after the destination parameter,
 * holding the posted invoice number unchanged.
 */
package com.talrarex.servlet.extension.P0039.faktury;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valdador.pwfl.host.WebTestSupport;

public class P0039CopyInvoiceNumberTest extends WebTestSupport {

	@Test
	public void copiesTheInvoiceNumberIntoTheNamedField() throws Exception {
		String xml = post("/P0039CopyInvoiceNumber", "param", "FV/12/2026", "destination", "nr_faktury");

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ajax-response><response>"
				+ "<item><name>nr_faktury</name><value>FV/12/2026</value></item></response></ajax-response>", xml);
	}
}
