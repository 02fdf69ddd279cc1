/*
 * Stand-in for the PlusWorkflow server's hook registry: hands out the hook registered for a type,
 * or, for SubstitutionHook, one that keeps the server's behaviour when none is registered.
 */
package com.valdador.pwfl.hook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.valdador.pwfl.administration.substitution.SubstitutionHook;

public class HookRegistry {

	private final Map<Class<?>, Object> hooks = new ConcurrentHashMap<Class<?>, Object>();

	public HookRegistry() {
		hooks.put(SubstitutionHook.class, new SubstitutionHook() {
		});
	}

	public <T> T invoke(Class<T> type) {
		return type.cast(hooks.get(type));
	}
}
