/*
 * Stand-in for the PlusWorkflow server's older helper class com.talrarex.util.Tools.
 */
package com.talrarex.util;

public class Tools {

	// -- engine: processes and activities --

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	// -- users, structure, substitutions --

	// -- archive --

	// -- mail --

}
