/*
 * Stand-in for the PlusWorkflow server's search filter operators.
 */
package com.valdador.pwfl.search;

public enum FilterOperator {
	ISNULL
}
