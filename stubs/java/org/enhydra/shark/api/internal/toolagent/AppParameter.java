/*
 * Stand-in for Shark's tool agent parameter: one actual parameter of an automatic activity.
 */
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

	public String the_actual_name;
	public String the_formal_name;
	public String the_mode;
	public Object the_value;
	public Class<?> the_class;

	public AppParameter(String actualName, String formalName, String mode, Object value, Class<?> clazz) {
		this.the_actual_name = actualName;
		this.the_formal_name = formalName;
		this.the_mode = mode;
		this.the_value = value;
		this.the_class = clazz;
	}
}
