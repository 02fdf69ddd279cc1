/*
 * Stand-in for the PlusWorkflow server's error: a substitution between the same users overlaps
 * in time with one that exists.
 */
package com.valdador.pwfl.administration.substitution.exception;

public class SubstitutionOverlappingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SubstitutionOverlappingException(String message) {
		super(message);
	}
}
