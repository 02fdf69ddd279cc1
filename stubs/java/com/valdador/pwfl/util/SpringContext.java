/*
 * Stand-in for the PlusWorkflow server's Spring application context: hands out the server's beans.
 */
package com.valdador.pwfl.util;

public class SpringContext {

	private static final SpringContext INSTANCE = new SpringContext();

	public static SpringContext getInstance() {
		return INSTANCE;
	}

	// -- engine: processes and activities --

	// -- users, structure, substitutions --

}
