/*
 * Stand-in for Shark's XPDL process definition: one row of ProcessDefinitions.
 */
package org.enhydra.shark.xpdl.elements;

public class WorkflowProcess {

	private final String id;

	WorkflowProcess(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
