/*
 * Stand-in for the PlusWorkflow server's index value of a document.
 */
package com.valdador.pwfl.archive;

public class IndexInfo {

	private final Long indexId;
	private final String name;
	private Object value;

	IndexInfo(Long indexId, String name, Object value) {
		this.indexId = indexId;
		this.name = name;
		this.value = value;
	}

	Long getIndexId() {
		return indexId;
	}

	String getName() {
		return name;
	}

	void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
