/*
 * Stand-in for the PlusWorkflow server's Spring application context: hands out the server's beans.
 */
package com.valdador.pwfl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringContext {

	private static final SpringContext INSTANCE = new SpringContext();

	public static SpringContext getInstance() {
		return INSTANCE;
	}

	// -- engine: processes and activities --

	// -- users, structure, substitutions --
	private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<Class<?>, Object>();

	/** The server's single bean of the type (such as HookRegistry), made on first use. */
	public static <T> T getBean(Class<T> type) {
		return type.cast(BEANS.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No bean of " + t.getName(), e);
			}
		}));
	}

}
