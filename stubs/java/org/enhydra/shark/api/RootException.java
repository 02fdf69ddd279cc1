/*
 * Stand-in for Shark's root exception.
 */
package org.enhydra.shark.api;

public class RootException extends Exception {

	private static final long serialVersionUID = 1L;

	public RootException(String message) {
		super(message);
	}

	public RootException(String message, Throwable cause) {
		super(message, cause);
	}
}
