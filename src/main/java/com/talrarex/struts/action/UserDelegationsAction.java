package com.talrarex.struts.action;

import java.util.ArrayList;
import java.util.Collections;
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
	 * Zastepstwa, w ktorych uzytkownik jest zastepowany lub zastepuje; w trybie administratora wszystkie.
	 *
	 * @param order kolejnosc (null - w kolejnosci dodania)
	 * @param start pierwszy wiersz strony
	 * @param limit liczba wierszy strony (0 - wszystkie od start)
	 */
	public static List<Substitution> findSubstitutions(String userName, boolean adminMode,
			Comparator<Substitution> order, int start, int limit) {
		SubstitutionService ss = ServiceFactory.getSubstitutionService();
		List<Substitution> substitutions = new ArrayList<Substitution>(ss.getSubstitutions(adminMode ? null : userName));
		if (order != null) {
			Collections.sort(substitutions, order);
		}
		int from = Math.min(start, substitutions.size());
		int to = limit <= 0 ? substitutions.size() : Math.min(from + limit, substitutions.size());
		log.debug("Zastepstwa uzytkownika " + userName + (adminMode ? " (administrator)" : "") + ": " + substitutions.size());
		return new ArrayList<Substitution>(substitutions.subList(from, to));
	}
}
