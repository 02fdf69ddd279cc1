/*
 * Stand-in for the PlusWorkflow server's older index of a document class (a row of pm_indecies).
 */
package com.talrarex.database;

public class IndexTable {

	private final long id;

	public IndexTable(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
