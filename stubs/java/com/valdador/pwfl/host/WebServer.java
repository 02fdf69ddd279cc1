/*
 * Stand-in for the PlusWorkflow server's web application: embedded Jetty on localhost serving
 * src/main/webapp (the controllers, servlets, Struts actions and the JSP view), plus the sign-in stand-in.
 */
package com.valdador.pwfl.host;

import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {

	public static final String WEBAPP = System.getProperty("pwfl.webapp", "src/main/webapp");

	/** Starts the web application on localhost at the given port (0: a free one). */
	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);

		WebAppContext context = new WebAppContext(WEBAPP, "/");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addServlet(LoginServlet.class, "/login");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
