/*
 * Stand-in for the PlusWorkflow server's user (a row of UserTable); the positions are read
 * from the server's structure when first asked for.
 */
package com.valdador.pwfl.administration.user;

import java.util.LinkedHashSet;
import java.util.Set;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.util.FinderFactory;

public class User {

	private final String userName;
	private final String firstName;
	private final String lastName;
	private final String email;
	private final String number;
	private final boolean active;
	private Set<Position> positions;

	public User(String userName, String firstName, String lastName, String email, String number, boolean active) {
		this.userName = userName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.number = number;
		this.active = active;
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/** First and last name, separated by a space. */
	public String getFullName() {
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	public String getEmail() {
		return email;
	}

	public String getNumber() {
		return number;
	}

	public boolean isActive() {
		return active;
	}

	public Set<Position> getPositions() {
		if (positions == null) {
			positions = new LinkedHashSet<Position>(FinderFactory.getPositionFinder().findByUserName(userName));
		}
		return positions;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && userName.equals(((User) o).userName);
	}

	@Override
	public int hashCode() {
		return userName.hashCode();
	}

	@Override
	public String toString() {
		return userName;
	}
}
