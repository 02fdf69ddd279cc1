/*
 * Stand-in for the PlusWorkflow server's archive document: a file in a document class with
 * index values. Setting an index value writes it to the archive at once.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;

public class WfDocument {

	private final Long id;
	private final Long documentClassId;
	private final WfFile file;
	private final List<IndexInfo> indexes = new ArrayList<IndexInfo>();

	WfDocument(Long id, Long documentClassId, WfFile file) {
		this.id = id;
		this.documentClassId = documentClassId;
		this.file = file;
	}

	void putIndex(IndexInfo index) {
		indexes.add(index);
	}

	public Long getId() {
		return id;
	}

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public WfFile getFile() {
		return file;
	}

	/** The value of the class's index of that name, or null when the class has no such index. */
	public IndexInfo getIndexByName(String name) {
		for (IndexInfo index : indexes) {
			if (index.getName().equals(name)) {
				return index;
			}
		}
		return null;
	}

	public void setIndexValue(Long indexId, String value) {
		ArchiveStore.setIndexValue(documentClassId, id, indexId, value);
		for (IndexInfo index : indexes) {
			if (index.getIndexId().equals(indexId)) {
				index.setValue(value);
			}
		}
	}
}
