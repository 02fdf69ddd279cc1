package com.talrarex.enhydra.assignment.resolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Assigns the activity to the users named in a process variable. The activity definition names the
 * variable in its extended attribute {@value #ASSIGNMENT_VARIABLE} (for example
 * {@code archiwista_przypisanie}, {@code zamykanie_pudla_przypisanie} or {@code dysponent_przypisanie},
 * which the tool agents fill); the variable (of the activity's context) holds the users' logins
 * separated by ';'. Logins of no user are skipped.
 * <p/>
 * Cannot resolve (null) when the activity definition has no such attribute, or when the variable names
 * no user: then the next resolver (the activity's role) decides.
 */
public class ExtendedAttributeAssignmentResolver implements AssignmentResolver {

	public static final String ASSIGNMENT_VARIABLE = "AssignmentVariable";

	private static Logger log = Logger.getLogger(ExtendedAttributeAssignmentResolver.class);

	@Override
	public List<User> resolveAssignments(AssignmentContext context) {
		String variable = getExtendedAttribute(context.getProcessDefinitionId(), context.getActivityDefinitionId(),
				ASSIGNMENT_VARIABLE);
		if (variable == null || variable.trim().isEmpty()) {
			return null;
		}
		Map<String, Object> activityContext = ServiceFactory.getActivityService().getActivityContext(
				context.getProcessId(), context.getActivityId());
		Object value = activityContext.get(variable.trim());
		log.debug("Zmienna przypisania " + variable + " = " + value + " dla " + context);
		if (value == null) {
			return null;
		}
		UserService userService = ServiceFactory.getUserService();
		List<User> users = new ArrayList<User>();
		for (String login : value.toString().split(";")) {
			if (login.trim().isEmpty()) {
				continue;
			}
			User user = userService.getUser(login.trim());
			if (user == null) {
				log.warn("Brak uzytkownika " + login + " ze zmiennej " + variable);
			} else if (!users.contains(user)) {
				users.add(user);
			}
		}
		return users.isEmpty() ? null : users;
	}

	private String getExtendedAttribute(String processDefinitionId, String activityDefinitionId, String name) {
		SQLBuilder builder = new SQLBuilder("SELECT AttributeValue FROM ActivityDefinitionAttributes"
				+ " WHERE ProcessDefinitionId = :processDefinitionId AND ActivityDefinitionId = :activityDefinitionId"
				+ " AND Name = :name");
		builder.addScalar("AttributeValue", StandardBasicTypes.STRING);
		builder.setParameter("processDefinitionId", processDefinitionId);
		builder.setParameter("activityDefinitionId", activityDefinitionId);
		builder.setParameter("name", name);
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		return rows.isEmpty() ? null : (String) rows.get(0).get("AttributeValue");
	}

	@Override
	public String toString() {
		return "ExtendedAttributeAssignmentResolver";
	}
}
