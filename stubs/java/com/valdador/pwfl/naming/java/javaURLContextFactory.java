/*
 * Stand-in for the application server's "java:" URL context: names such as
 * java:comp/env/PlusWorkflowResource resolve in the host's naming context (HostInitialContextFactory),
 * ahead of the "java:" context of the embedded Jetty that the web part brings along.
 */
package com.valdador.pwfl.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import com.valdador.pwfl.naming.HostInitialContextFactory;

public class javaURLContextFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		Context context = new HostInitialContextFactory().getInitialContext(environment);
		return obj instanceof String ? context.lookup((String) obj) : context;
	}
}
