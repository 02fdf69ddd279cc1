/*
 * Stand-in for Shark's tool agent parameter: one actual parameter of an automatic activity.
 */
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

	public String the_actual_name;
	public Object the_value;

	public AppParameter(String actualName, Object value) {
		this.the_actual_name = actualName;
		this.the_value = value;
	}
}
