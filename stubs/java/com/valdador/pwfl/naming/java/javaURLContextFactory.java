/*
 * Stand-in for the application server's JNDI: the context for names beginning with java: (such as
 * java:comp/env/PlusWorkflowResource). Named in jndi.properties' java.naming.factory.url.pkgs, it comes
 * before the one of Jetty's jetty-jndi (on the class path for the web application), which knows no DataSource.
 */
package com.valdador.pwfl.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import com.valdador.pwfl.naming.HostInitialContextFactory;

public class javaURLContextFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		return new HostInitialContextFactory().getInitialContext(environment);
	}
}
