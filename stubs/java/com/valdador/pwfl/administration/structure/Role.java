/*
 * Stand-in for the PlusWorkflow server's role (a row of pm_roles): a participant of a package's
 * process definition (processDefId empty for a role of the whole package).
 */
package com.valdador.pwfl.administration.structure;

public class Role {

	private final Long id;
	private final String roleId;
	private final String packageId;
	private final String processDefId;

	public Role(Long id, String roleId, String packageId, String processDefId) {
		this.id = id;
		this.roleId = roleId;
		this.packageId = packageId;
		this.processDefId = processDefId;
	}

	public Long getId() {
		return id;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Role && id.equals(((Role) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return packageId + "-" + processDefId + "-" + roleId;
	}
}
