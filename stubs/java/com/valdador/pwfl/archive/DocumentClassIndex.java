/*
 * Stand-in for the PlusWorkflow server's index of a document class.
 */
package com.valdador.pwfl.archive;

public class DocumentClassIndex {

	private final Long id;
	private final String name;

	DocumentClassIndex(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
