/*
 * Searches active users whose login, first name or last name contains the query text, ignoring
 * case, and returns one page of them for a picker. All matches are fetched and the page is cut in
 * Java. getResources stores the total match count in a static field that getResourcesSize reads,
 * so call them in that order; that one value holds the count from the latest search in the JVM.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Wyszukiwanie aktywnych uzytkownikow, ktorym mozna przypisac zadania: po loginie, imieniu lub
 * nazwisku zawierajacym wpisany tekst.
 */
public class UserManager {

	public static Logger log = Logger.getLogger(UserManager.class);
	private static int size;

	/** Strona (od start, najwyzej limit) uzytkownikow pasujacych do query: newresourceid (login) i realname. */
	public static ArrayList<HashMap<String, String>> getResources(int start, int limit, String query) {
		SQLBuilder builder = new SQLBuilder("SELECT userid, firstname, lastname FROM UserTable WHERE active = 1 "
				+ "AND (LOWER(userid) LIKE '%' + LOWER(:query) + '%' OR LOWER(firstname) LIKE '%' + LOWER(:query) + '%' "
				+ "OR LOWER(lastname) LIKE '%' + LOWER(:query) + '%') ORDER BY userid");
		builder.addScalar("userid", StandardBasicTypes.STRING);
		builder.addScalar("firstname", StandardBasicTypes.STRING);
		builder.addScalar("lastname", StandardBasicTypes.STRING);
		// A null query becomes empty, and '%' + '' + '%' then matches every active user.
		builder.setParameter("query", query == null ? "" : query);
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		size = rows.size();
		log.debug("Znaleziono uzytkownikow: " + size);

		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		// Rows from start up to start+limit-1 are taken, bounded by the row count: with 25 rows,
		// start 20 and limit 10 give rows 20 to 24, while a start past the end or a limit of 0
		// gives an empty list.
		for (int i = start; i < rows.size() && i < start + limit; i++) {
			Map<String, Object> row = rows.get(i);
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("newresourceid", (String) row.get("userid"));
			// A null name part becomes empty, and trim removes the space left over, so a user with
			// only a last name gets just that name.
			result.put("realname", (nvl(row.get("firstname")) + " " + nvl(row.get("lastname"))).trim());
			results.add(result);
		}
		return results;
	}

	/** Liczba uzytkownikow znalezionych przez ostatnie getResources. */
	public static int getResourcesSize() {
		return size;
	}

	private static String nvl(Object value) {
		return value == null ? "" : value.toString();
	}
}
