/*
 * Stand-in for the PlusWorkflow server's service factory: single instances of the services.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;

public class ServiceFactory {

	// -- engine: processes and activities --

	// -- users, structure, substitutions --

	// -- archive --

	private static final DocumentClassService DOCUMENT_CLASS_SERVICE = new DocumentClassService();
	private static final DocumentService DOCUMENT_SERVICE = new DocumentService();

	public static DocumentClassService getDocumentClassService() {
		return DOCUMENT_CLASS_SERVICE;
	}

	public static DocumentService getDocumentService() {
		return DOCUMENT_SERVICE;
	}

}
