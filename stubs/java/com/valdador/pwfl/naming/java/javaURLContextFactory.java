/*
 * Stand-in for the application server's JNDI: the context of the java: names (java:comp/env/...).
 * jndi.properties names this package's parent in java.naming.factory.url.pkgs, ahead of the
 * servlet container's own java: contexts that the web libraries bring in, so that
 * java:comp/env/PlusWorkflowResource is the server's DataSource wherever it is looked up.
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
