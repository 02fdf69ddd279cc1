/*
 * Stand-in for the PlusWorkflow CUF named query parameter.
 */
package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlTypes;

public class ParamValue {

	private final String name;
	private final Object value;
	private final SqlTypes type;

	public ParamValue(String name, Object value, SqlTypes type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public SqlTypes getType() {
		return type;
	}
}
