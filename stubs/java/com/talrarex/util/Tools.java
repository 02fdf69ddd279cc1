/*
 * Stand-in for the PlusWorkflow server's older helper class com.talrarex.util.Tools.
 */
package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

public class Tools {

	// -- engine: processes and activities --

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	// -- users, structure, substitutions --
	/** The user's first and last name from UserTable; the user name itself when there are none. */
	public static String GetRealUserName(String userName) {
		User user = ServiceFactory.getUserService().getUser(userName);
		return user == null || user.getFullName().isEmpty() ? userName : user.getFullName();
	}

	// -- archive --

	// -- mail --

}
