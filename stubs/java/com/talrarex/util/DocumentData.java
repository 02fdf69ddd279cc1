/*
 * Stand-in for the PlusWorkflow server's older archive search hit: a document's id.
 */
package com.talrarex.util;

public class DocumentData {

	private final long lDocumentId;

	public DocumentData(long lDocumentId) {
		this.lDocumentId = lDocumentId;
	}

	public long getLDocumentId() {
		return lDocumentId;
	}
}
