/*
 * Stand-in for the PlusWorkflow server's annotation of a custom form validator: whenToRun says
 * whether it runs only when the form's own checks found no errors.
 */
package com.valdador.pwfl.form.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomValidator {

	enum Situation {
		NO_ERRORS
	}

	Situation whenToRun();
}
