/*
 * Runs the applet on its page through the host helper with a click, then checks its output and the
 * label file it writes.
 */
package com.talrarex.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import com.valdador.pwfl.host.HostTestSupport;

/** The applet on its page (a display is needed: .ci/run starts Xvfb where there is none). */
public class PrintBarcodeP0004Test extends HostTestSupport {

	@Test
	public void pressingTheButtonPrintsTheBoxNumberLabel() throws Exception {
		// Without a display the test is skipped, not failed, because the applet needs a graphics
		// environment.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File labels = new File("target/zebra-labels.zpl");
		// Deleting the file first ensures the compared content comes from this run.
		labels.delete();

		String printed = host("applet", "PUD-T12", "buttonName=Drukuj etykiete", "--click");

		assertTrue(printed, printed.contains("sButtonName:Drukuj etykiete"));
		assertEquals("^XA^FO20,20^CF0,20^BY2^BCN,100,N^FDPUD-T12^FS^CF0,25^FO140,130^FDPUD-T12^FS^XZ",
				new String(Files.readAllBytes(labels.toPath()), StandardCharsets.US_ASCII));
	}
}
