/*
 * Stand-in for the PlusWorkflow CUF component factory: single instances of the CUF components.
 */
package com.valdador.cuf.util;

public class CufComponentFactory {

	// -- archive: SQL query executor --

	// -- mail --

}
