/*
 * Stand-in for the browser's JavaScript bridge of the Java plug-in (netscape.javascript.JSObject).
 * getWindow(applet) is the page holding the applet (com.valdador.pwfl.host.AppletPage, the applet's
 * AppletContext); eval runs a plain JavaScript function call, such as readValueFromTask('id_pudla'),
 * on it through call. The JDK's own module jdk.jsobject hides this class: the host runs the applet's
 * JVM without that module (see com.valdador.pwfl.host.AppletCommand).
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class JSObject {

	private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*;?\\s*");
	private static final Pattern ARG = Pattern.compile("\\s*(?:'([^']*)'|\"([^\"]*)\"|([^,]+?))\\s*(?:,|$)");

	/** The window of the page holding the applet. */
	public static JSObject getWindow(Applet applet) {
		Object page = applet.getAppletContext();
		if (!(page instanceof JSObject)) {
			throw new IllegalStateException("The applet is not on a page with JavaScript");
		}
		return (JSObject) page;
	}

	/** Calls one of the page's JavaScript functions. */
	public abstract Object call(String methodName, Object[] args);

	/** Evaluates a call of one of the page's functions with literal arguments: name('a', "b", 3). */
	public Object eval(String script) {
		Matcher m = CALL.matcher(script);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a function call: " + script);
		}
		List<Object> args = new ArrayList<Object>();
		Matcher a = ARG.matcher(m.group(2));
		while (a.regionStart() < a.regionEnd() && a.lookingAt()) {
			args.add(a.group(1) != null ? a.group(1) : a.group(2) != null ? a.group(2) : a.group(3));
			a.region(a.end(), a.regionEnd());
		}
		return call(m.group(1), args.toArray());
	}
}
