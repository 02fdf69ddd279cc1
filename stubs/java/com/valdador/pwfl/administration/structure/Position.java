/*
 * Stand-in for the PlusWorkflow server's position (a row of pm_positions): held by a user, under a
 * higher position (the superior's), holding roles. The associations are read when first asked for.
 */
package com.valdador.pwfl.administration.structure;

import java.util.LinkedHashSet;
import java.util.Set;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

public class Position {

	private final Long id;
	private final String name;
	private final String userName;
	private final Long higherPositionId;
	private Set<Role> roles;

	public Position(Long id, String name, String userName, Long higherPositionId) {
		this.id = id;
		this.name = name;
		this.userName = userName;
		this.higherPositionId = higherPositionId;
	}

	public User getUser() {
		return userName == null ? null : ServiceFactory.getUserService().getUser(userName);
	}

	public Position getHigherPosition() {
		return higherPositionId == null ? null : FinderFactory.getPositionFinder().findById(higherPositionId);
	}

	public Set<Role> getRoles() {
		if (roles == null) {
			roles = new LinkedHashSet<Role>(ServiceFactory.getRoleService().getRolesOfPosition(id));
		}
		return roles;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Position && id.equals(((Position) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + userName + ")";
	}
}
