/*
 * Stand-in for the PlusWorkflow server's form validator interface: the form calls validate when
 * the user presses an action button, and blocks the action if errors were added.
 */
package com.valdador.pwfl.form.validator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

public interface CustomValdadorFormValidator {

	void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... params);
}
