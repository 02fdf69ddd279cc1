/*
 * Struts action that creates a substitution, one user standing in for another, from the submitted
 * form, then reloads the substitution list shown on the same page. Form values pass through a
 * fixed chain: process and role, user lookup, date syntax, then user, date and role checks and the
 * SubstitutionHook. Each failed step puts messageType "error" and a message on the request and
 * stops the chain, so only the first error is shown. Only when every check passes and the hook
 * confirms is the substitution stored; then a configured AfterAddDelegation class and the hook's
 * substitutionAdded callback run. The final listing runs whatever the outcome and forwards to
 * "showNewDelegations".
 */
package com.talrarex.struts.action;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.struts.form.UserDelegationForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.delegation.DelegationUsers;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionOverlappingException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.support.AfterAddDelegation;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDateTime;

public class AddDelegationAction extends Action {

    Logger log = Logger.getLogger(AddDelegationAction.class);
    /**
     * The hook registry bean is resolved once, when the action instance is created.
     */
    private HookRegistry hr = SpringContext.getBean(HookRegistry.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("******************************AddDelegationAction********************");
        // With getSession(false) no session is created, so the action expects the user to be
        // logged in already, with "username" in the session.
        HttpSession session = request.getSession(false);
        String userName = (String) session.getAttribute("username");

        UserDelegationForm substitutionForm = (UserDelegationForm) form;

        Substitution substitution = new Substitution();
        // Process definition id
        String processDefId = substitutionForm.getProcessName();
        // A blank value and "*" both mean any process, so the process id is left unset.
        if (StringUtils.isNotBlank(processDefId) && ! StringUtils.equals(processDefId, "*")) {
            substitution.setProcessDefId(processDefId);
        }
        // Role effective Id
        String roleId = substitutionForm.getParticipantName();
        boolean roleValid = true;
        // A role can only be resolved within a process definition; when none is found for the
        // chosen process, the error is set and roleValid skips every later check.
        if (StringUtils.isNotBlank(roleId) && ! StringUtils.equals(roleId, "*")) {
            RoleService rs = ServiceFactory.getRoleService();
            ProcessService ps = ServiceFactory.getProcessService();
            ProcessDefinition pd = ps.getProcessDefinition(substitutionForm.getProcessName());
            if (pd != null) {
                Role role = rs.getRole(pd.getPackageId(), pd.getProcessDefinitionId(), roleId);
                substitution.setRole(role);
            } else {
                request.setAttribute("messageType", "error");
                request.setAttribute("message", MessageHelper.getMessage("substitution.incorrectRole"));
                roleValid = false;
            }
        }
        UserService us = ServiceFactory.getUserService();
        // Users that are not found are left null here and rejected later by
        // validateSubstitutionUsers.
        substitution.setSubstituted(us.getUser(substitutionForm.getUsernameId()));
        substitution.setSubstitute(us.getUser(substitutionForm.getDelegatedUserName()));
        // Start date
        String startDate = substitutionForm.getStartDate();
        // roleValid is checked first so that the role error is not overwritten by a date message.
        boolean isValid = roleValid && validateDateFormat(startDate, true, request);
        if (isValid) {
            if (StringUtils.isNotBlank(startDate)) {
                // A blank start date stays null; validateSubstitutionDate later replaces it with
                // the current time.
                substitution.setStartDate(new LocalDateTime(startDate));
            }
            // Finish date
            String finishDate = substitutionForm.getFinishDate();
            // The finish date is checked only after the start date passed, keeping the first error
            // message.
            isValid = validateDateFormat(finishDate, false, request);
            if (isValid) {
                if (StringUtils.isNotBlank(finishDate)) {
                    substitution.setFinishDate(new LocalDateTime(finishDate));
                }
                // Walidacja
                isValid = validateSubstitution(substitution, request, userName );
                if (isValid) {
                    SubstitutionHook sh = hr.invoke(SubstitutionHook.class);
                    //Hook może wstrzymać utworzenie zastępstwa
                    if(sh.confirmCreateSubstitution(userName, substitution)){
                        try {
                            SubstitutionService ss = ServiceFactory.getSubstitutionService();
                            // An overlapping substitution is reported as an error. Other
                            // exceptions from the service propagate out of execute.
                            ss.createSubstitution(substitution);
                            request.setAttribute("messageType", "success");
                            request.setAttribute("message", MessageHelper.getMessage("Dodano_zastepstwo"));
                            request.setAttribute("auditSuccess", true);
                            // The audit parameter reads the substitution id after the create call
                            // returns.
                            request.setAttribute("auditExtraParam", "userDelegationId=" + substitution.getId());
                            // Follow-up actions and the hook callback run only after a successful
                            // create.
                            executeAdditionalActions(substitution);
                            sh.substitutionAdded(userName, substitution);
                        } catch (SubstitutionOverlappingException e) {
                            request.setAttribute("messageType", "error");
                            request.setAttribute("message", MessageHelper.getMessage("substitution.overlapping"));
                        }
                    } else{
                        request.setAttribute("messageType", "error");
                        request.setAttribute("message", MessageHelper.getMessage("Nie_udalo_sie_dodac_zastepstwa"));
                    }
                }
            }
        }

        // Pobranie zastępstw zalogowanego użytkownika do wyświetlenia.
        boolean adminMode = Authorization.checkRight("System.Admin", userName, false, false) == 0;
        List<Substitution> substitutions = UserDelegationsAction.findSubstitutions(userName, adminMode, null, 0, 0);
        List<SubstitutionDto> substitutionsDto = SubstitutionDto.build(substitutions);
        request.setAttribute("alDelegations", substitutionsDto);

        return mapping.findForward("showNewDelegations");
    }

    /**
     * The checks run in order: users, then dates, then role. The first failure stops the rest, so
     * its message is the one kept. The date check may also move the start date forward.
     */
    private boolean validateSubstitution(Substitution substitution, HttpServletRequest request, String userName) {
        boolean isValid = validateSubstitutionUsers(substitution, request, userName);
        if (isValid)
            isValid = validateSubstitutionDate(substitution, request);
        if (isValid)
            isValid = validateSubstitutionRole(substitution, request);
        return isValid;
    }

    /**
     * Requires both users to exist and to differ by user name, and the substitute to be allowed
     * for the substituted user by checkSubstituteIsProper.
     */
    private boolean validateSubstitutionUsers(Substitution substitution, HttpServletRequest request, String userName) {
        User substituted = substitution.getSubstituted();
        if (substituted == null) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("substitution.noSubstituted"));
            return false;
        }
        User substitute = substitution.getSubstitute();
        if (substitute == null) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("substitution.noSubstitute"));
            return false;
        }
        if (substituted.getUserName().equals(substitute.getUserName())) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("substitution.theSame"));
            return false;
        }
        //Sprawdź czy użytkownik zastępowany może mieć zastępstwo dla użytkownika zastepującego
        //W przypadku nie przekazanego hooka, panel zachowuje się tak, jakby nie istniało. 
        //Jeśli istnieje, panel używa danych tam zawartych.
        if(!checkSubstituteIsProper(substituted, substitute, userName)){
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("Nie_udalo_sie_dodac_zastepstwa"));
            return false;
        }
        return true;
    }

    /**
     * When the hook returns a list, the substitute must appear in it by user name, so an empty
     * list rejects everyone. When it returns null, the Delegation.CustomClass property is used
     * instead. A blank property allows anyone, and a class that fails to load rejects. A null user
     * list from the class allows anyone; otherwise the name must be in the list. For example, a
     * hook list [anna, piotr] with substitute jan gives false.
     */
    private boolean checkSubstituteIsProper(User substituted, User substitute, String userName) {
        boolean substituteValid = true;
        List<User> users = hr.invoke(SubstitutionHook.class).getSubstitutes(userName, substituted.getUserName());
        if(users!=null){
            substituteValid=false;
            for (User user : users) {
                if(user.getUserName().equals(substitute.getUserName())){
                    substituteValid=true;
                    break;
                }
            }
        } else {
            String className = Shark.getInstance().getProperties().getProperty("Delegation.CustomClass");
            if (StringUtils.isNotBlank(className)) {
                ArrayList<String> userList = null;
                DelegationUsers delegationUsers = null;
                PlusClassLoader plusClassLoader = new PlusClassLoader();
                try {
                    @SuppressWarnings("unchecked")
                    Class<DelegationUsers> classDU = (Class<DelegationUsers>) plusClassLoader.loadClass(className);
                    delegationUsers = classDU.newInstance();
                } catch (Exception e) {
                    log.error("Nie udało się wczytać klasy \"" + className + "\" Shark.conf - Delegation.CustomClass", e);
                    substituteValid = false;
                }

                if (delegationUsers != null) {
                    userList = delegationUsers.getUsersList(substituted.getUserName());
                    if (userList == null) {
                        // A null list from the custom class means there is no restriction for this
                        // substituted user.
                        substituteValid = true;
                    } else if (userList.contains(substitute.getUserName())) {
                        substituteValid = true;
                    } else {
                        substituteValid = false;
                        log.warn("Próbowano nadać zastępstwo niepoprawnemu użytkownikowi.");
                    }
                }
            }
        }
        return substituteValid;
    }

    /**
     * A role is rejected when no process is set, or when the role names a different process; for
     * process "A" and a role of process "B" the result is false. A role whose process id is null
     * is accepted for any chosen process, and no role always passes.
     */
    private boolean validateSubstitutionRole(Substitution substitution, HttpServletRequest request) {
        String processDefId = substitution.getProcessDefId();
        Role role = substitution.getRole();
        if (role != null && (processDefId == null || (role.getProcessDefId()!=null && ! processDefId.equals(role.getProcessDefId())))) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("substitution.incorrectRole"));
            return false;
        }
        return true;
    }
    
    /**
     * The current time is read once and used for all three comparisons. A finish date in the past
     * is rejected first. A missing or past start date is then moved to now, and the finish must
     * not be earlier than that adjusted start. For example, a start of yesterday with a finish one
     * hour from now becomes a start of now and passes.
     */
    private boolean validateSubstitutionDate(Substitution substitution, HttpServletRequest request) {
        LocalDateTime startDate = substitution.getStartDate();
        LocalDateTime finishDate = substitution.getFinishDate();
        LocalDateTime currentDate = new LocalDateTime();
        if (finishDate != null && finishDate.isBefore(currentDate)) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.erlier.than.current"));
            return false;
        }
        if (startDate == null || startDate.isBefore(currentDate)) {
            startDate = currentDate;
            // This changes the stored substitution, so its start is never earlier than the moment
            // of validation.
            substitution.setStartDate(startDate);
        }
        if (finishDate != null && finishDate.isBefore(startDate)) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.erlier.than.start"));
            return false;
        }
        return true;
    }

    /**
     * Blank input counts as valid, because the date is optional. A non-blank value must parse as a
     * LocalDateTime; the parsed object is discarded.
     */
    private boolean validateDateFormat(String date, boolean isStartDate, HttpServletRequest request) {
        try {
            if (StringUtils.isNotBlank(date)) {
                new LocalDateTime(date);
            }
            return true;
        } catch (IllegalFieldValueException ife) {
            request.setAttribute("messageType", "error");
            if (isStartDate) {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
            } else {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
            }
            return false;
        } catch (IllegalArgumentException iae) {
            request.setAttribute("messageType", "error");
            if (isStartDate) {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrectFormat", new Object[] {"YYYY-MM-DD"}));
            } else {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrectFormat", new Object[] {"YYYY-MM-DD"}));
            }
            return false;
        } catch (Exception e) {
            request.setAttribute("messageType", "error");
            if (isStartDate) {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
            } else {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
            }
            return false;
        }
    }
    
    /**
     * Runs the class named by the AfterAddDelegation property, if set, on the new substitution
     * converted to a delegation. The class is loaded with Class.forName and must implement
     * AfterAddDelegation. Loading and instantiation failures are only logged, so the already
     * created substitution stays in place.
     */
    private void executeAdditionalActions(Substitution substitution) {
        String afterAddDelegation = Shark.getInstance().getProperties().getProperty("AfterAddDelegation");
        try {
            if(!StringUtils.isEmpty(afterAddDelegation)){
                Class<?> cls = Class.forName(afterAddDelegation);
                if(AfterAddDelegation.class.isAssignableFrom(cls)){
                    AfterAddDelegation aad = (AfterAddDelegation) cls.newInstance();
                    aad.execute(UserDelegationsTable.convertToDelegation(substitution));
                } else {
                    log.error("Klasa "+afterAddDelegation+" nie implementuje interfejsu AfterAddDelegation");
                }
            }
        } catch (ClassNotFoundException e) {
            log.error("Klasa "+afterAddDelegation+" została zdefiniowana w sharku, ale brak jej w systemie.");
            log.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
          log.error(e.getMessage(), e);
        }
    }
}
