/*
 * Lists the users who belong to any of six fixed groups, as chooser rows holding their login and
 * full name. The criteria and ordering arguments are not read, so every call returns the same set.
 * The rows are paged in memory, and the unpaged count is stored statically for
 * getDataChooserResultSize.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserAkceptujacy {
	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserAkceptujacy.class);
	
	public List<Map<String, String>> getDataChooserResult(
			int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys){
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		UserFinder uf = FinderFactory.getUserFinder();
		List<String> groups = new ArrayList<String>();
		groups.add("Pracownik");
		groups.add("Pracownicy gotówka");
		groups.add("Przełożony");
		groups.add("Zapotrzebowujący");
		groups.add("Składający zapotrzebowanie");
		groups.add("Właściciele MPK");
		
		// Produces one row per user returned by findByGroups, in the finder's order; no typed text
		// is applied here.
		List<User> alUsers = uf.findByGroups(groups);
		log.debug("Wyszukiwanie uzytkownikow");
		for(User user : alUsers) {
			Map<String, String> oneResult = new HashMap<String, String>();
			String login = user.getUserName();
			String dane = user.getFullName();
			
			log.debug("login: " + login);
			oneResult.put("login", login);
			oneResult.put("dane", dane);
			results.add(oneResult);
		}
		
		iloscWynikow = results.size();
		// The end index nStartItem + nLimit is cut to the list size, so a short last page returns
		// only the remaining rows.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
			nEndItem = results.size();
		return results.subList(nStartItem, nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return iloscWynikow;
	}
}
