/*
 * Stand-in for the application server's java: naming scheme. JNDI resolves a java:... name through the
 * URL context factory of the scheme, found under the prefixes of java.naming.factory.url.pkgs
 * (jndi.properties); the server's own prefix comes first, so that java:comp/env/PlusWorkflowResource
 * is the server's DataSource even where Jetty's naming (jetty-jndi, on the class path for the web
 * application) offers its own java: context.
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
		// An array of URL strings gets the context back here, not a lookup as JNDI describes.
		return obj instanceof String ? context.lookup((String) obj) : context;
	}
}
