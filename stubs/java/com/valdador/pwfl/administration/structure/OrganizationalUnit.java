/*
 * Stand-in for the PlusWorkflow server's organizational unit (a row of pm_orgunits).
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.util.ServiceFactory;

public class OrganizationalUnit {

	private final String name;
	private final String higherUnitId;

	public OrganizationalUnit(String name, String higherUnitId) {
		this.name = name;
		this.higherUnitId = higherUnitId;
	}

	public String getName() {
		return name;
	}

	public OrganizationalUnit getHigherOrganizationalUnit() {
		return higherUnitId == null ? null : ServiceFactory.getStructureService().getOrganizationalUnit(higherUnitId);
	}
}
