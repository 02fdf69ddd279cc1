/*
 * Builds consultant choices from the users of the Agri group. Each user is expanded into one row
 * per entry that P0039Tools.pobierzJednostkiPoOsobie returns for their login. A row is kept when
 * the value under the konsultujacy key appears, ignoring case, in the user's full name or in that
 * entry. No count is cached: getDataChooserResultSize reruns the whole search with an unbounded
 * page and takes its size.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserKonsultujacy {
	private static Logger log = Logger.getLogger(DataChooserKonsultujacy.class);
	
	public List<Map<String, String>> getDataChooserResult(
			int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) throws Exception{
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String wpisanaWartosc = mCriteria.get("konsultujacy");
		
		UserService userService = ServiceFactory.getUserService();
		UserFinder uf = FinderFactory.getUserFinder();
		
		List<User> alUsers = uf.findByGroup("Agri");
		
		log.debug("Wyszukiwanie uzytkownikow o grupie = Agri");
		
		// The group is loaded with UserGroup.JOIN_USERS, but only its name is logged; the users
		// iterated below come from findByGroup.
		UserGroup group = userService.getGroup("Agri", new String[]{"UserGroup.JOIN_USERS"});
		log.debug("nazwa grupy" + group.getName());
		
		for(User user : alUsers) {
			log.debug("User = " + user);
			
			String login = user.getUserName();
			String dane = user.getFullName();
			
			ArrayList<String> alJednostki = P0039Tools.pobierzJednostkiPoOsobie(login);
			
			// A user with no entries yields no rows, and a user with three matching entries yields
			// three rows that share login and dane. wpisanaWartosc must be non-null once any entry
			// is reached, because toLowerCase is called on it.
			for(String jednostka : alJednostki) {
				if(dane.toLowerCase().contains(wpisanaWartosc.toLowerCase()) || jednostka.toLowerCase().contains(wpisanaWartosc.toLowerCase())) {
					Map<String, String> oneResult = new HashMap<String, String>();
					
					oneResult.put("login", login);
					oneResult.put("dane", dane);
					oneResult.put("jednostka", jednostka);
					results.add(oneResult);
				}
			}
		}
		
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
			nEndItem = results.size();
		return results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		try {
			// A start of 0 with Integer.MAX_VALUE makes the end index clamp to the full size, so
			// every row is counted. Any exception is logged and reported as 0 rows.
			return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
		}
		catch (Exception e) {
			log.error("Blad podczas liczenia wynikow", e);
			return 0;
		}
	}

}
