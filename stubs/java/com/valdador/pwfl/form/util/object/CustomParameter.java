/*
 * Stand-in for the PlusWorkflow server's parameter of a custom validator (set in the form's
 * configuration; the project's validators take none).
 */
package com.valdador.pwfl.form.util.object;

public class CustomParameter {
}
