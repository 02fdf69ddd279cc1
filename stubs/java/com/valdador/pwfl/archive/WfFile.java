/*
 * Stand-in for the PlusWorkflow server's file of a document (its contents under pwfl.files.dir).
 */
package com.valdador.pwfl.archive;

public class WfFile {

	private final Long id;
	private final String fileName;
	private final String description;
	private final String fullPath;
	private final String uploader;

	WfFile(Long id, String fileName, String description, String fullPath, String uploader) {
		this.id = id;
		this.fileName = fileName;
		this.description = description;
		this.fullPath = fullPath;
		this.uploader = uploader;
	}

	public Long getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDescription() {
		return description;
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getUploader() {
		return uploader;
	}
}
