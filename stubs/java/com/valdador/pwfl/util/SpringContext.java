/*
 * Stand-in for the PlusWorkflow server's Spring application context: hands out the server's beans.
 */
package com.valdador.pwfl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

import com.valdador.pwfl.database.PwflDataSource;

public class SpringContext {

	private static final SpringContext INSTANCE = new SpringContext();

	public static SpringContext getInstance() {
		return INSTANCE;
	}

	// -- engine: processes and activities --

	private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<Class<?>, Object>();

	private final PlatformTransactionManager transactionManager = new DataSourceTransactionManager(
			PwflDataSource.getInstance());

	/** The single bean of a class (the stand-in services have a constructor without arguments). */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<T> type) {
		return (T) BEANS.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No bean of " + t, e);
			}
		});
	}

	/** The named beans: "transactionManager", a Spring transaction manager on the server's database. */
	public <T> T getBean(String name, Class<T> type) {
		if (name.equals("transactionManager")) {
			return type.cast(transactionManager);
		}
		throw new IllegalArgumentException("No bean named " + name);
	}

	// -- users, structure, substitutions --

}
