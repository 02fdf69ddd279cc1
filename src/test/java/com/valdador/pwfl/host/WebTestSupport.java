/*
 * Starts the web server once per test class on port 0, so the system picks a free port that
 * WebServer.port reports, and stops it after the class. Requests take name/value pairs and send
 * them in the URL for GET or as a form body for POST. Each request replays the session cookie the
 * server last set, so login must come before calls that need a signed-in user. Any status of 400
 * or more fails the test with the status, the path and the body.
 */
package com.valdador.pwfl.host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Serves the web application as `host serve` does, on a free port, and talks to it over HTTP. */
public abstract class WebTestSupport extends HostTestSupport {

	private static Server server;
	private String cookie;

	@BeforeClass
	public static void startServer() throws Exception {
		server = WebServer.start(0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Signs the user in through the sign-in stand-in; later requests carry the session. */
	protected void login(String userName) throws Exception {
		cookie = null;
		request("GET", "/login", "username", userName);
	}

	protected String get(String path, String... params) throws Exception {
		return request("GET", path, params);
	}

	protected String post(String path, String... params) throws Exception {
		return request("POST", path, params);
	}

	private String request(String method, String path, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		// params alternate names and values and need an even count; ("a","1","b","x y") gives
		// a=1&b=x+y.
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		String url = "http://localhost:" + WebServer.port(server) + path;
		HttpURLConnection con = (HttpURLConnection) new URL(method.equals("GET") && query.length() > 0
				? url + "?" + query : url).openConnection();
		con.setRequestMethod(method);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (method.equals("POST")) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Only the name=value part before the first semicolon is kept, dropping attributes
			// such as Path, and the cookie changes only when the server sends a new one.
			cookie = setCookie.split(";")[0];
		}
		// getErrorStream can return null, which the loop's null check covers; the body is read
		// before the status check so the thrown error can carry it.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		if (con.getResponseCode() >= 400) {
			throw new AssertionError(con.getResponseCode() + " " + path + ": " + body.toString("UTF-8"));
		}
		return body.toString("UTF-8");
	}
}
