/*
 * Stand-in for the PlusWorkflow CUF data-changing SQL query with named parameters (:name).
 */
package com.valdador.cuf.sql.query;

import java.util.ArrayList;
import java.util.List;

public class DMLQuery {

	private String query;
	private final List<ParamValue> parameters = new ArrayList<ParamValue>();

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public List<ParamValue> getParameters() {
		return parameters;
	}

	public void addParameter(ParamValue parameter) {
		parameters.add(parameter);
	}
}
