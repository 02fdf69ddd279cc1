/*
 * Stand-in for Shark's root exception.
 */
package org.enhydra.shark.api;

public class RootException extends Exception {

	private static final long serialVersionUID = 1L;
}
