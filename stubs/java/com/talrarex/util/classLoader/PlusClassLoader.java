/*
 * Stand-in for the PlusWorkflow server's class loader of deployment classes: here they are on the
 * application's class path, so it loads through the thread's context class loader.
 */
package com.talrarex.util.classLoader;

public class PlusClassLoader extends ClassLoader {

	public PlusClassLoader() {
		super(Thread.currentThread().getContextClassLoader());
	}
}
