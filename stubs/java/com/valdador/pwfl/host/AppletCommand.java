/*
 * Part of the PlusWorkflow server's stand-in: the host command `applet`, which does what the browser
 * page with the Java plug-in did for the applet PrintBarcodeP0004.
 *
 *   applet BOX_NUMBER [--printer-file FILE] [--click] [NAME=VALUE ...]
 *
 * opens the applet in a window (AppletPage) with the applet tag's parameters NAME=VALUE (buttonName,
 * userName, param, printerName), calls init and start, and answers the page's JavaScript
 * readValueFromTask('id_pudla') with BOX_NUMBER. The labels go to the printer stand-in, which writes
 * them to the file of the setting pwfl.printer.file, or to FILE. --click presses the applet's button
 * once it has started and then leaves the page; without it the window stays until it is closed.
 * The JDK's module jdk.jsobject hides the page's netscape.javascript.JSObject, so where the module is
 * present the command runs again in a JVM without it (--limit-modules java.se), on the same classpath.
 */
package com.valdador.pwfl.host;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;

import com.valdador.pwfl.printer.ZebraPrintServiceLookup;

public class AppletCommand {

	static final String APPLET = "com.talrarex.applets.PrintBarcodeP0004";

	private final PrintStream out;

	public AppletCommand(PrintStream out) {
		this.out = out;
	}

	public void run(String... args) throws Exception {
		if (ModuleLayer.boot().findModule("jdk.jsobject").isPresent()) {
			runInPageJvm(args);
			return;
		}
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		boolean click = false;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--click")) {
				click = true;
			} else if (args[i].equals("--printer-file")) {
				Shark.getInstance().getProperties().setProperty(ZebraPrintServiceLookup.FILE_KEY, args[++i]);
			} else {
				int eq = args[i].indexOf('=');
				parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		Map<String, String> formFields = new HashMap<String, String>();
		formFields.put("id_pudla", args[0]);
		AppletPage page = new AppletPage(parameters, formFields);
		page.open(APPLET);
		out.println("opened " + APPLET + " " + parameters + ", id_pudla=" + args[0]);
		if (click) {
			page.pressButton();
			page.leave();
			out.println("pressed the button; printed to "
					+ Shark.getInstance().getProperties().getProperty(ZebraPrintServiceLookup.FILE_KEY));
		}
	}

	private void runInPageJvm(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("--limit-modules");
		command.add("java.se");
		if (System.getProperty("shark.conf") != null) {
			command.add("-Dshark.conf=" + System.getProperty("shark.conf"));
		}
		command.add("-cp");
		command.add(classPath());
		command.add(PlusWorkflowHost.class.getName());
		command.add("applet");
		command.addAll(Arrays.asList(args));
		Process page = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (InputStream in = page.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				out.flush();
			}
		}
		int exit = page.waitFor();
		if (exit != 0) {
			throw new IllegalStateException("The applet's JVM ended with " + exit);
		}
	}

	/** The classpath of this JVM: its own, and that of the class loader the host runs in (exec:java). */
	private static String classPath() throws Exception {
		StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = AppletCommand.class.getClassLoader(); l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) l).getURLs()) {
					path.append(File.pathSeparator).append(new File(url.toURI()).getPath());
				}
			}
		}
		return path.toString();
	}
}
