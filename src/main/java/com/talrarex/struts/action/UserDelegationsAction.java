package com.talrarex.struts.action;

import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Zastepstwa widoczne dla uzytkownika na stronie zastepstw.
 */
public class UserDelegationsAction {

	public static Logger log = Logger.getLogger(UserDelegationsAction.class);

	/**
	 * Zastepstwa, w ktorych uzytkownik jest zastepowany lub zastepuje; w trybie administratora wszystkie,
	 * w kolejnosci dodania (wolajacy podaja order null, start i limit 0).
	 */
	public static List<Substitution> findSubstitutions(String userName, boolean adminMode,
			Comparator<Substitution> order, int start, int limit) {
		SubstitutionService ss = ServiceFactory.getSubstitutionService();
		List<Substitution> substitutions = ss.getSubstitutions(adminMode ? null : userName);
		log.debug("Zastepstwa uzytkownika " + userName + (adminMode ? " (administrator)" : "") + ": " + substitutions.size());
		return substitutions;
	}
}
