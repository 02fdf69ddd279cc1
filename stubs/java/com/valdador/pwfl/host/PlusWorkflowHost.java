/*
 * Stand-in for the PlusWorkflow server: calls the project's classes the way the server,
 * the engine, the scheduler and the forms do, and prints what came back.
 *
 *   sql FILE                                    runs an SQL script against the server's database
 *   app CLASS VALUE...                          runs a tool agent (the engine adds the transaction)
 *   task CLASS METHOD                           runs a scheduled task
 *   chooser CLASS START LIMIT [criterion=value ...] [--key customKey=value ...]
 *                                               runs a data chooser, prints its rows and its size
 *   validate CLASS PROCESS_ID ACTIVITY_ID ACTION --user NAME [variable=value ...]
 *                                               runs a form validator, prints its errors
 *   assign PROCESS_ID ACTIVITY_ID PARTICIPANT_ID
 *                                               asks the assignment manager who gets the activity
 *   serve PORT                                  serves the web application on localhost
 *   applet BOX_NUMBER [--printer-file FILE] [--click] [NAME=VALUE ...]
 *                                               opens the box label applet in a window
 */
package com.valdador.pwfl.host;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

import com.valdador.pwfl.database.DBUtils;

public class PlusWorkflowHost {

	private final PrintStream out;

	public PlusWorkflowHost(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: sql FILE | app CLASS VALUE... | task CLASS METHOD"
					+ " | chooser CLASS START LIMIT [criterion=value ...] [--key customKey=value ...]"
					+ " | validate CLASS PROCESS_ID ACTIVITY_ID ACTION --user NAME [variable=value ...]"
					+ " | assign PROCESS_ID ACTIVITY_ID PARTICIPANT_ID | serve PORT | applet BOX_NUMBER ...");
			System.exit(2);
		}
		new PlusWorkflowHost(System.out).run(args);
	}

	public void run(String... args) throws Exception {
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		switch (args[0]) {
		case "sql":
			sql(rest[0]);
			break;
		case "app":
			app(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
			break;
		case "task":
			task(rest[0], rest[1]);
			break;
		case "chooser":
			chooser(rest);
			break;
		// -- validate --
		case "validate":
			FormValidation.validate(out, rest);
			break;

		// -- assign --
		case "assign":
			AssignCommand.assign(out, rest[0], rest[1], rest[2]);
			break;

		// -- serve --
		case "serve":
			serve(Integer.parseInt(rest[0]));
			break;

		// -- applet --
		case "applet":
			new AppletCommand(out).run(rest);
			break;

		default:
			throw new IllegalArgumentException("Unknown command: " + args[0]);
		}
	}

	public void sql(String file) throws Exception {
		try (Connection con = DBUtils.connectToDB();
				Reader script = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			DBUtils.runScript(con, script);
		}
		out.println("ran " + file);
	}

	/** Like the engine: the values fill the parameters in order, after the transaction where one is taken. */
	public void app(String className, String... values) throws Exception {
		Method execute = null;
		for (Method m : Class.forName(className).getMethods()) {
			if (m.getName().equals("execute") && Modifier.isStatic(m.getModifiers())
					&& (m.getParameterCount() == values.length || m.getParameterCount() == values.length + 1)) {
				execute = m;
			}
		}
		if (execute == null) {
			throw new IllegalArgumentException(className + " has no execute taking " + values.length + " values");
		}
		AppParameter[] params = new AppParameter[execute.getParameterCount()];
		int offset = params.length - values.length;
		SharkTransaction trans = Shark.getInstance().createTransaction();
		if (offset == 1) {
			params[0] = new AppParameter("trans", trans);
		}
		for (int i = 0; i < values.length; i++) {
			params[offset + i] = new AppParameter("p" + i, values[i]);
		}
		invoke(execute, (Object[]) params);
		trans.commit();
		for (int i = offset; i < params.length; i++) {
			out.println(params[i].the_actual_name + "=" + params[i].the_value);
		}
	}

	public void task(String className, String methodName) throws Exception {
		Object result = invoke(Class.forName(className).getMethod(methodName));
		out.println(methodName + " finished" + (result == null ? "" : ": " + result));
	}

	public void chooser(String... args) throws Exception {
		Object chooser = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		int start = Integer.parseInt(args[1]);
		int limit = Integer.parseInt(args[2]);
		Map<String, String> criteria = new LinkedHashMap<String, String>();
		Map<String, String> customKeys = new LinkedHashMap<String, String>();
		for (int i = 3; i < args.length; i++) {
			boolean key = args[i].equals("--key");
			String pair = key ? args[++i] : args[i];
			int eq = pair.indexOf('=');
			(key ? customKeys : criteria).put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		Method result = chooser.getClass().getMethod("getDataChooserResult", int.class, int.class, String.class,
				String.class, Map.class, Map.class);
		Method size = chooser.getClass().getMethod("getDataChooserResultSize", Map.class, Map.class);
		List<?> rows = (List<?>) invokeOn(result, chooser, start, limit, null, null, criteria, customKeys);
		for (Object row : rows) {
			out.println(row);
		}
		out.println("size=" + invokeOn(size, chooser, criteria, customKeys));
	}

	/** Like the server's web application: serves the controllers, servlets and actions until stopped. */
	public void serve(int port) throws Exception {
		Server server = WebServer.start(port);
		out.println("serving on http://localhost:" + WebServer.port(server) + "/");
		server.join();
	}

	private static Object invoke(Method m, Object... args) throws Exception {
		return invokeOn(m, null, args);
	}

	private static Object invokeOn(Method m, Object target, Object... args) throws Exception {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}
}
