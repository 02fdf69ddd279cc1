/*
 * Deletes the substitution named by the "delegationId" parameter, but only when its id appears in
 * the list returned for the current user, which depends on whether they hold System.Admin. The
 * list is then read again for display, and auditSuccess records whether deletion was allowed. The
 * action always forwards to "showNewDelegations".
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDelegationAction extends Action {

    public static Logger log = Logger.getLogger(DeleteDelegationAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("******************************DeleteDelegationAction********************");
        HttpSession session = request.getSession(false);
        String userName = (String) session.getAttribute("username");

        String substitutionId = request.getParameter("delegationId");

        boolean adminMode = Authorization.checkRight("System.Admin", userName, false, false) == 0;
        boolean allowed = false;
        for (Substitution s : UserDelegationsAction.findSubstitutions(userName, adminMode, null, 0, 0)) {
            // Ids are compared as strings, so a missing or non-numeric parameter never matches and
            // nothing is deleted.
            if (String.valueOf(s.getId()).equals(substitutionId)) {
                allowed = true;
            }
        }

        SubstitutionService uds = ServiceFactory.getSubstitutionService();
        if (allowed) {
            // Long parsing is reached only after a match with a real id, so it cannot fail on bad
            // input here.
            uds.deleteSubstitution(new Long(substitutionId));
        }

        // Pobranie zastępstw zalogowanego użytkownika do wyświetlenia.
        List<Substitution> substitutions = UserDelegationsAction.findSubstitutions(userName, adminMode, null, 0, 0);
        List<SubstitutionDto> substitutionsDto = SubstitutionDto.build(substitutions);
        request.setAttribute("alDelegations", substitutionsDto);
        // auditSuccess reflects the permission check, not any result from the delete call.
        request.setAttribute("auditSuccess", allowed);
        return mapping.findForward("showNewDelegations");
    }
}
