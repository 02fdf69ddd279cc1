/*
 * Stand-in for the PlusWorkflow server's search result.
 */
package com.valdador.pwfl.search;

import java.util.List;

public class CountedResult<T> {

	private final List<T> data;

	public CountedResult(List<T> data) {
		this.data = data;
	}

	public List<T> getData() {
		return data;
	}
}
