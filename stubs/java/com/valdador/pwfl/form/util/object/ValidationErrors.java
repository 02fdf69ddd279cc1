/*
 * Stand-in for the PlusWorkflow server's validation errors of a form: errors for the whole form,
 * for one field, and for one cell of a dynamic table (variable set); the form shows them all.
 */
package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.List;

public class ValidationErrors {

	private final List<String> errors = new ArrayList<String>();

	public void addGlobalError(String message) {
		errors.add("global: " + message);
	}

	public void addFormFieldError(String variableId, String message) {
		errors.add("field " + variableId + ": " + message);
	}

	public void addVariableSetFieldError(int variableSetNo, int row, String variableId, String message) {
		errors.add("table " + variableSetNo + " row " + row + " " + variableId + ": " + message);
	}

	/** Every error in the order it was added, as the form would list it. */
	public List<String> getErrors() {
		return errors;
	}
}
