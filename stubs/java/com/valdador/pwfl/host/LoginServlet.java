/*
 * Stand-in for the PlusWorkflow server's sign-in: /login?username=NAME signs NAME in,
 * setting the session's "username" as the server's sign-in does.
 */
package com.valdador.pwfl.host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userName = request.getParameter("username");
		if (userName == null || userName.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "username is missing");
			return;
		}
		request.getSession(true).setAttribute("username", userName);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().print("signed in: " + userName);
	}
}
