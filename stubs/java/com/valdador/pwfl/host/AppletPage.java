/*
 * Stand-in for the browser page that held the applet PrintBarcodeP0004 in the PlusWorkflow task form:
 * the applet tag's parameters (AppletStub), the browser around it (AppletContext) and the page's
 * JavaScript (netscape.javascript.JSObject), whose readValueFromTask(fieldId) answers the value of a
 * field of the task's form. The page is a window; closing it stops and destroys the applet.
 */
package com.valdador.pwfl.host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

public class AppletPage extends JSObject implements AppletStub, AppletContext {

	private static Logger log = Logger.getLogger(AppletPage.class);

	private final Map<String, String> parameters;
	private final Map<String, String> formFields;
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private Applet applet;
	private JFrame window;
	private boolean active;

	public AppletPage(Map<String, String> parameters, Map<String, String> formFields) {
		this.parameters = parameters;
		this.formFields = formFields;
	}

	/** Loads the applet as the applet tag names it, gives it its parameters, then init and start. */
	public void open(final String appletClass) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new IllegalStateException("Cannot load the applet " + appletClass, e);
				}
				applet.setStub(AppletPage.this);
				window = new JFrame("PlusWorkflow - " + appletClass);
				window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				window.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						close();
					}
				});
				window.getContentPane().add(applet);
				applet.init();
				window.setSize(320, 100);
				window.setVisible(true);
				applet.start();
				active = true;
			}
		});
	}

	/** Presses the applet's first button, as the user does. */
	public void pressButton() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AbstractButton button = findButton(applet);
				if (button == null) {
					throw new IllegalStateException("The applet shows no button");
				}
				log.info("pressing " + button.getText());
				button.doClick();
			}
		});
	}

	/** Leaves the page: the applet is stopped and destroyed and the window goes. */
	public void leave() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.dispose();
			}
		});
	}

	private void close() {
		if (active) {
			active = false;
			applet.stop();
			applet.destroy();
		}
	}

	private static AbstractButton findButton(Component c) {
		if (c instanceof AbstractButton) {
			return (AbstractButton) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton b = findButton(child);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	// the page's JavaScript

	@Override
	public Object call(String methodName, Object[] args) {
		if (methodName.equals("readValueFromTask") && args.length == 1) {
			String value = formFields.get(String.valueOf(args[0]));
			return value == null ? "" : value;
		}
		throw new IllegalArgumentException("The page has no function " + methodName + " of " + args.length + " arguments");
	}

	// the applet tag

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		try {
			return new File(".").getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		window.setSize(width, height);
	}

	// the browser

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return window.getToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return name.equals(parameters.get("name")) ? applet : null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		log.info("the applet asks for " + url + " in " + target);
	}

	public void showStatus(String status) {
		log.info("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
