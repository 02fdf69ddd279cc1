/*
 * Stand-in for Shark's XPDL process definition: one row of ProcessDefinitions.
 */
package org.enhydra.shark.xpdl.elements;

public class WorkflowProcess {

	private final Package pkg;
	private final String id;
	private final String name;

	WorkflowProcess(Package pkg, String id, String name) {
		this.pkg = pkg;
		this.id = id;
		this.name = name;
	}

	public Package getPackage() {
		return pkg;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
