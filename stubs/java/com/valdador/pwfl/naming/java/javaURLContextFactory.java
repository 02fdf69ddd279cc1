/*
 * Stand-in for the application server's "java:" naming scheme: names such as
 * java:comp/env/PlusWorkflowResource resolve in the host's naming context (HostInitialContextFactory).
 * Listed first in java.naming.factory.url.pkgs (jndi.properties), so that a "java:" context of
 * another library on the class path (Jetty's, which the web part brings) does not answer instead.
 */
package com.valdador.pwfl.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import com.valdador.pwfl.naming.HostInitialContextFactory;

public class javaURLContextFactory implements ObjectFactory {

	public Object getObjectInstance(Object url, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws Exception {
		Context context = new HostInitialContextFactory().getInitialContext(environment);
		return url instanceof String ? context.lookup((String) url) : context;
	}
}
