/*
 * Stand-in for Shark's callback utilities handed to the engine's plug-ins: the server's settings.
 */
package org.enhydra.shark.api.internal.working;

import org.enhydra.shark.Shark;

public class CallbackUtilities {

	public String getProperty(String name, String defaultValue) {
		return Shark.getInstance().getProperties().getProperty(name, defaultValue);
	}
}
