/*
 * Stand-in for the PlusWorkflow server's filter comparing one document index with a value.
 */
package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.search.FilterOperator;

public class SimpleIndexFilter implements IndexFilter {

	private final Long indexId;
	private final Object value;
	private final FilterOperator operator;

	public SimpleIndexFilter(Long indexId, Object value, FilterOperator operator) {
		this.indexId = indexId;
		this.value = value;
		this.operator = operator;
	}
}
