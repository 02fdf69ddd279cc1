/*
 * Stand-in for the PlusWorkflow server's filter comparing one document index with a value. Its only
 * caller builds its filters and never hands them on, so it keeps nothing.
 */
package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.search.FilterOperator;

public class SimpleIndexFilter implements IndexFilter {

	public SimpleIndexFilter(Long indexId, Object value, FilterOperator operator) {
	}
}
