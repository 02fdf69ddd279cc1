/*
 * Stand-in for the PlusWorkflow server's group of users (GroupTable); the members (UserGroupTable)
 * are read when first asked for.
 */
package com.valdador.pwfl.administration.user;

import java.util.LinkedHashSet;
import java.util.Set;

import com.valdador.pwfl.util.FinderFactory;

public class UserGroup {

	private final String name;
	private Set<User> users;

	public UserGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Set<User> getUsers() {
		if (users == null) {
			users = new LinkedHashSet<User>(FinderFactory.getUserFinder().findByGroup(name));
		}
		return users;
	}
}
