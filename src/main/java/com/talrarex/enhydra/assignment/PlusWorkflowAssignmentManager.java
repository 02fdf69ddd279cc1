package com.talrarex.enhydra.assignment;

import com.talrarex.enhydra.assignment.resolver.AssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.DefaultAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.ExtendedAttributeAssignmentResolver;
import com.talrarex.util.Notifications;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Class responsible for assigning participants to activities.
 * <p/>
 * In case of empty assignments or errors the task is assigned to one or more users defined under
 * {@link PlusWorkflowAssignmentManager#EMPTY_TASK_USER_PROPERTY <i>EmptyTaskUserName</i>} property. User list is separated by semicolons.
 * 
 * Default configuration assigns task to user: {@code admin}.
 * <p/>
 * For list
 * <pre>
 * &lt;property name="EmptyTaskUserName"&gt;admin;jsmith;mjones&lt;/property&gt;
 * </pre>
 * unresolved tasks will be assigned to those of users {@code admin}, {@code jsmith}
 * and {@code mjones} that exist.
 * <p/>
 *
 * @see AssignmentResolver
 */
public class PlusWorkflowAssignmentManager implements AssignmentManager {

	public static final String NEW_NOTIFICATION_USER_PROPERTY = "newUserForNotification";

	/**
	 * Property defining the default user or user list for tasks.
	 */
	public static final String EMPTY_TASK_USER_PROPERTY = "EmptyTaskUserName";
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private List<String> emptyTaskUsers = new ArrayList<String>();
	
	private final List<AssignmentResolver> assignmentResolvers = new ArrayList<AssignmentResolver>();
	
	public void configure(CallbackUtilities cus) throws RootException {
		String property = cus.getProperty(EMPTY_TASK_USER_PROPERTY, "admin");
		// strip double quotes
		property=property.replaceAll("[\"]", "");
		
		// Quotes are stripped, then blank entries are skipped and the rest trimmed, e.g. "\"admin;
		// jsmith;;\"" gives [admin, jsmith].
		for (String user : property.split(";")) {
			if (StringUtils.hasText(user)) {
				emptyTaskUsers.add(user.trim());
			}
		}
		
		// Order matters: the extended attribute resolver is asked first, and the default resolver
		// only if it returns null.
		assignmentResolvers.add(new ExtendedAttributeAssignmentResolver());
		assignmentResolvers.add(new DefaultAssignmentResolver());
		
	}
	
	/**
	 * Generates assignments for the activity. 
	 * Tries to resolve assignments with registered AssignmentResolvers. 
	 */
	public List getAssignments(SharkTransaction t, String engineName, String procId, String actId, List userIds,
			List responsibleIds, String processRequesterId, PerformerData xpdlParticipant,
			List xpdlResponsibleParticipants) throws RootException {
		
		List<String> assignments = null;
		
		// Any Exception, including an empty or failed resolution, falls back to the default users,
		// so the engine always gets a non-empty list unless an Error is thrown.
		try{
			AssignmentContext assignmentContext = createAssignmentContext(t, procId, actId, xpdlParticipant);
			assignments = resolveAssignmentsInTransaction(assignmentContext);
			if (CollectionUtils.isEmpty(assignments)) {
				logger.info("Activity [{}] assignment could not be resolved. Assigning to default users [{}]", actId,
						emptyTaskUsers);
				assignments = defaultUsers();
			}
		}catch(Exception ex){
			logger.error("Could not get activity [{}] assignment because of exception. " +
					"Assigning to default users [{}]", new Object[]{actId, emptyTaskUsers, ex});
			assignments= defaultUsers();
		}catch(Error ex){
			logger.error("Activity [{}] assignment could not be finished. Fatal error occured." +
					" Activity acceptance will be rolled back", actId, ex);
			throw ex;
		}finally{
			if (assignments != null) {
				logger.info("Notifying assigned users [{}]", 
						StringUtils.collectionToCommaDelimitedString(assignments));
				try {
					sendNotifications(t, procId, actId, assignments);
				} catch (Exception ex) {
					logger.error("Could not send notifications to assigned users", ex);
				}
			}
		}

		return assignments;
	}
	
	private AssignmentContext createAssignmentContext(SharkTransaction transaction, String processId, String activityId, PerformerData performer) throws Exception {
		Role role = ServiceFactory.getRoleService().getRole(performer.pkgId, performer.pDefId, performer.participantIdOrExpression);
		return new AssignmentContext(transaction, processId, activityId, role);
	}
	
	/**
	 * Resolves assignments inside a transaction of the Spring transaction manager.
	 */
	private List<String> resolveAssignmentsInTransaction(final AssignmentContext context) {
		PlatformTransactionManager transactionManager = SpringContext.getInstance().getBean(
				"transactionManager",PlatformTransactionManager.class);
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		return template.execute(new TransactionCallback<List<String>>() {
			@Override
            public List<String> doInTransaction(TransactionStatus status) {
				return resolveAssignments(context);
			}
		});
	}
	
	/**
	 * Resolves assignments. If the list of resolved users is not empty, it is supplemented with
	 * substitutions.
	 */
	protected List<String> resolveAssignments(AssignmentContext context) {
		logger.info("Resolving assignments started: {}", context);

		List<User> assignments = null;
		// Null means the resolver does not apply and the next one is tried. An empty list counts
		// as a result and stops the chain.
		for (AssignmentResolver resolver : assignmentResolvers) {
			try {
				assignments = resolver.resolveAssignments(context);
				if (assignments != null) {
					logger.debug("AssignmentResolver [{}] resolved assignments for [{}]", resolver, context);
					break;
				}
			} catch (RuntimeException ex) {
				throw new RuntimeException("AssignmentResolver [" + resolver + "] threw unexpected exception", ex);
			}
		}

		if (assignments == null) {
			throw new IllegalStateException("Registered AssignmentResolvers could not resolve assigments for ["
							+ context + "]");
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Resolved assignments before delegations processing: {} for [{}]",
					StringUtils.collectionToCommaDelimitedString(asUsernameList(assignments)), context);
		}

		// If every user is inactive and has no redirections, filtered is empty and no
		// substitutions are added, so an empty list is returned and the caller uses the defaults.
		if (! assignments.isEmpty()) {
			assignments = handleInactiveUsers(assignments, context);
			assignments.addAll(getSubstitutions(assignments, context));
			// Redirections and substitutes can repeat names; the conversion keeps only the first
			// occurrence of each.
			return asUsernameList(assignments);
		}

		return Collections.emptyList();
	}

	/**
	 * Zwraca wejściową listę użytkowników. Jeżeli użytkownik nie jest aktywny, to zamienia go 
	 * na jego przekierowania. 
	 * Dla każdego przekierowania tworzona jest delegacja aktywności.
	 */
	@SuppressWarnings("static-access")
	private List<User> handleInactiveUsers(List<User> assignments, AssignmentContext assignmentContext) {
		
		ActivityRedirectionService redirectionService = (ActivityRedirectionService)
				SpringContext.getBean(ActivityRedirectionService.class);
		
		List<User> filtered = new ArrayList<User>();
		ActivityService activityService = ServiceFactory.getActivityService();
		
		
		for (User assignment : assignments) {
			if (!assignment.isActive()) {
				logger.debug("User [{}] is not active. Looking for redirections", assignment.getUserName());
				Set<User> redirections = redirectionService.getRedirections(
						assignment.getUserName(), 
						assignmentContext.getProcessDefinitionId(),
						assignmentContext.getActivityDefinitionId());
				logger.debug("Found {} redirections for user [{}]", redirections.size(), assignment.getUserName());
				
				for (User user : redirections) {
					DelegatedActivity delegatedActivity = new DelegatedActivity(
							assignmentContext.getActivityId(), assignment.getUserName(), user.getUserName(), true);
					activityService.addActivityDelegation(delegatedActivity);
				}
				
				//dodajemy przekierowanie do listy
				filtered.addAll(redirections);
				
			} else { //jak jest aktywny, to dodajemy go
				filtered.add(assignment);
			}
		}
		
		return filtered;
	}
	
	/**
	 * Gets correct substitution users for specified users for activity. Takes configuration into
	 * account. Creates delegations for that activity.
	 */
	@SuppressWarnings("static-access")
	private List<User> getSubstitutions(List<User> assignments, AssignmentContext context) {
		List<User> delegated = new ArrayList<User>();
		List<String> delegatedUsernames = new ArrayList<String>();
		
		ActivityService activityService = ServiceFactory.getActivityService();
		SubstitutionService substitutionService = ServiceFactory.getSubstitutionService();
		
		// Works on the list after redirections, so redirected users can have substitutes of their
		// own.
		for (User user : assignments) {
			String username = user.getUserName();
			HookRegistry hr=(HookRegistry) SpringContext.getBean(HookRegistry.class);
			
			if(hr.invoke(SubstitutionHook.class).shouldAssign(username,context.getProcessDefinitionId())){
				// Pobierz listę zastępstw
				
				List<User> delegatedUsers = substitutionService.getSubstituteUsersForProcess(username,context.getProcessId(),context.getRole());
				
				for(User delegatedUser : delegatedUsers) {
					String delegatedUsername = delegatedUser.getUserName();
					
					// Sprawdz czy zastepstwo nie jest juz na liscie
					if(!delegatedUsernames.contains(delegatedUsername) && !containsUser(delegatedUsername,assignments)) {
						logger.debug("User [{}] is valid delegate of user [{}] for this assignment", delegatedUsername, username);
						// Dodaj delegacje
						DelegatedActivity delegatedActivity = new DelegatedActivity(context.getActivityId(),username,delegatedUsername);
						activityService.addActivityDelegation(delegatedActivity);
						
						// Dodaj zastepstwo do listy wszystkich zastepstw
						delegated.add(delegatedUser);
						// Dodaj zastepstwo rowniez do listy nazw zastepstw
						delegatedUsernames.add(delegatedUsername);
					}
				}
			}
		}
		
		return delegated;
	}
	
	/**
	 * Sends notifications to assignments.
	 * Recipient can be overridden by {@link PlusWorkflowAssignmentManager#NEW_NOTIFICATION_USER_PROPERTY}
	 * stored in Transaction.
	 */
	protected void sendNotifications(SharkTransaction transaction, String processId, String activityId, List<String> assignments) {
		
		List<String> recipients = assignments;
		
		ExtendedSharkTransaction extendedTransaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction);
		// The override applies only when the property holds text, and then it replaces all
		// recipients with that one user.
		if(extendedTransaction.containsContextProperty(NEW_NOTIFICATION_USER_PROPERTY)) {
			String newUser = (String) extendedTransaction.getContextProperty(NEW_NOTIFICATION_USER_PROPERTY);
			if (StringUtils.hasText(newUser)) {
				recipients = Collections.singletonList(newUser);
			}
		}
		
		//info mailowe
		try {
			Tools.SendEmailNotification(transaction, processId, activityId, "create", recipients);
		} catch(Exception ex) {
			logger.warn("Could not send email notifications", ex);
		}
		
		//system notyfikacji wewnętrznych
		Notifications notifications = new Notifications();
		try {
			notifications.create(transaction, processId, activityId);
			// A mutable copy is handed over, because recipients may be the immutable singleton
			// list.
			notifications.setRecipientUserIds(new ArrayList<String>(recipients));
			notifications.process(transaction, processId, activityId, null, null, null, true, false, false);
		} catch(Exception e){
			logger.warn("Could not send create and process notification", e);
		}
	}
	
	private List<String> asUsernameList(List<User> users) {
		List<String> result = new ArrayList<String>();
		for(User user : users) {
			String username = user.getUserName();
			if(!result.contains(username)){
				result.add(username);
			}
		}
		return result;
	}
	
	private boolean containsUser(String username, List<User> users) {
		for(User user : users) {
			if (username.equals(user.getUserName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns default user names from configuration. Property key is {@link PlusWorkflowAssignmentManager#EMPTY_TASK_USER_PROPERTY}.
	 * Only users found by the user service are returned; if none is found, {@code admin} is returned.
	 */
	private List<String> defaultUsers() {
		UserService userService = ServiceFactory.getUserService();
		
		List<String> valid = new ArrayList<String>();
		
		for (String user : emptyTaskUsers) {
			User activeUser = userService.getUser(user, new String[0]);
			if (activeUser != null) {
				valid.add(user);
			} else {
				logger.warn("User [{}] defined in property [{}] as default assignment does not exists or is not active", 
						user, EMPTY_TASK_USER_PROPERTY);
			}
		}
		
		if (!valid.isEmpty()) {
			return valid;
		}

		// Used when no configured user is found, without checking that admin itself exists.
		return Collections.singletonList("admin");
	}
}
