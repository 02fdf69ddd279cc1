/*
 * Stand-in for the PlusWorkflow server's form, for the host command
 *   validate CLASS PROCESS_ID ACTIVITY_ID ACTION --user NAME [variable=value ...]
 * When the user NAME (the signed-in user; required) presses the button ACTION on the activity's
 * form, the server builds the form from the activity's stored variables with the values the user
 * entered over them, runs the form's custom validator and shows its errors. The validators'
 * whenToRun NO_ERRORS means "only if the form's own checks passed"; the host has none of those.
 */
package com.valdador.pwfl.host;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;

public class FormValidation {

	public static void validate(PrintStream out, String... args) throws Exception {
		String processId = args[1];
		String activityId = args[2];
		String userId = null;
		Map<String, String> variables = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> variable : ServiceFactory.getActivityService()
				.getActivityContext(processId, activityId).entrySet()) {
			if (variable.getValue() != null) {
				variables.put(variable.getKey(), variable.getValue().toString());
			}
		}
		for (int i = 4; i < args.length; i++) {
			if (args[i].equals("--user")) {
				userId = args[++i];
			} else {
				int eq = args[i].indexOf('=');
				variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		if (userId == null) {
			throw new IllegalArgumentException("validate needs the signed-in user: --user NAME");
		}
		String activityDefId = ServiceFactory.getActivityService().getActivity(processId, activityId)
				.getActivityDefinitionId();
		CustomActivityForm form = new CustomActivityForm(processId, activityId, activityDefId, userId, args[3],
				variables);
		ValidationErrors errors = new ValidationErrors();
		CustomValdadorFormValidator validator = (CustomValdadorFormValidator) Class.forName(args[0])
				.getDeclaredConstructor().newInstance();
		validator.validate(form, errors);
		for (String error : errors.getErrors()) {
			out.println(error);
		}
		out.println(errors.getErrors().isEmpty() ? "no errors" : "errors=" + errors.getErrors().size());
	}
}
