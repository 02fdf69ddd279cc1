/*
 * Stand-in for the PlusWorkflow server's service factory: single instances of the services.
 */
package com.valdador.pwfl.util;

public class ServiceFactory {

	// -- engine: processes and activities --

	// -- users, structure, substitutions --

	// -- archive --

}
