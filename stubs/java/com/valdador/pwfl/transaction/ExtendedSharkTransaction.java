/*
 * Stand-in for the PlusWorkflow server's Shark transaction with context properties: values that the
 * server's parts hand each other within one transaction. The engine stand-in writes each change to
 * the database at once, so commit, rollback and release only end the unit of work.
 */
package com.valdador.pwfl.transaction;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

public class ExtendedSharkTransaction implements SharkTransaction {

	private final Map<String, Object> contextProperties = new HashMap<String, Object>();

	public boolean containsContextProperty(String name) {
		return contextProperties.containsKey(name);
	}

	public Object getContextProperty(String name) {
		return contextProperties.get(name);
	}

	public void commit() {
	}

	public void rollback() {
	}

	public void release() {
		contextProperties.clear();
	}
}
