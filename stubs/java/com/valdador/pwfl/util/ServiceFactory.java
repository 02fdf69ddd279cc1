/*
 * Stand-in for the PlusWorkflow server's service factory: single instances of the services.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.UserService;

public class ServiceFactory {

	// -- engine: processes and activities --

	private static final ProcessService PROCESS_SERVICE = new ProcessService();
	private static final ActivityService ACTIVITY_SERVICE = new ActivityService();

	public static ProcessService getProcessService() {
		return PROCESS_SERVICE;
	}

	public static ActivityService getActivityService() {
		return ACTIVITY_SERVICE;
	}

	// -- users, structure, substitutions --
	private static final UserService USER_SERVICE = new UserService();
	private static final RoleService ROLE_SERVICE = new RoleService();
	private static final StructureService STRUCTURE_SERVICE = new StructureService();
	private static final SubstitutionService SUBSTITUTION_SERVICE = new SubstitutionService();

	public static UserService getUserService() {
		return USER_SERVICE;
	}

	public static RoleService getRoleService() {
		return ROLE_SERVICE;
	}

	public static StructureService getStructureService() {
		return STRUCTURE_SERVICE;
	}

	public static SubstitutionService getSubstitutionService() {
		return SUBSTITUTION_SERVICE;
	}

	// -- archive --

	private static final DocumentClassService DOCUMENT_CLASS_SERVICE = new DocumentClassService();
	private static final DocumentService DOCUMENT_SERVICE = new DocumentService();

	public static DocumentClassService getDocumentClassService() {
		return DOCUMENT_CLASS_SERVICE;
	}

	public static DocumentService getDocumentService() {
		return DOCUMENT_SERVICE;
	}

}
