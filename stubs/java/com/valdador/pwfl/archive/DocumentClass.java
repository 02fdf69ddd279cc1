/*
 * Stand-in for the PlusWorkflow server's document class (com.valdador.pwfl.archive.DocumentClass).
 */
package com.valdador.pwfl.archive;

import java.util.Set;

public class DocumentClass {

	private final Long id;
	private final Set<DocumentClassIndex> indexes;

	DocumentClass(Long id, Set<DocumentClassIndex> indexes) {
		this.id = id;
		this.indexes = indexes;
	}

	public Long getId() {
		return id;
	}

	public Set<DocumentClassIndex> getIndexes() {
		return indexes;
	}
}
