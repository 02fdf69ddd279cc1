/*
 * Stand-in for the PlusWorkflow server's native SQL query description: the query, the scalars
 * (result columns with their Hibernate types) and the named parameters.
 */
package com.valdador.pwfl.search.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.type.Type;

public class SQLBuilder {

	private String query;
	private final Map<String, Type> scalars = new LinkedHashMap<String, Type>();
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public SQLBuilder() {
	}

	public SQLBuilder(String query) {
		this.query = query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void addScalar(String name, Type type) {
		scalars.put(name, type);
	}

	public Map<String, Type> getScalars() {
		return scalars;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public void setParameters(Map<String, ?> values) {
		parameters.putAll(values);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
