/*
 * Stand-in for the application server's JNDI: a naming context in which
 * java:comp/env/PlusWorkflowResource is the server's DataSource.
 */
package com.valdador.pwfl.naming;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import com.valdador.pwfl.database.PwflDataSource;

public class HostInitialContextFactory implements InitialContextFactory {

	public static final String DATASOURCE_NAME = "java:comp/env/PlusWorkflowResource";

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					if (method.getName().equals("lookup") && DATASOURCE_NAME.equals(String.valueOf(args[0]))) {
						return PwflDataSource.getInstance();
					}
					if (method.getName().equals("lookup")) {
						throw new NameNotFoundException(String.valueOf(args[0]));
					}
					if (method.getName().equals("close")) {
						return null;
					}
					// Any other Context method, such as list or getEnvironment, throws
					// UnsupportedOperationException in this stub, whereas an application server's
					// JNDI context supports them.
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
