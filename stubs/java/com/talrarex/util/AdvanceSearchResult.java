/*
 * Stand-in for the PlusWorkflow server's older advanced search result: one process found.
 */
package com.talrarex.util;

public class AdvanceSearchResult {

	private final String processId;

	public AdvanceSearchResult(String processId) {
		this.processId = processId;
	}

	public String getProcessId() {
		return processId;
	}
}
