/*
 * Looks up the materials of one zaklad whose number or name contains the typed text. It does this
 * through a parameterised SQL query run by SQLFinder, which returns rows with nr_materialu,
 * nazwa_materialu and jednostka. All matching rows are fetched and then paged in memory, and the
 * total is kept in a static field for getDataChooserResultSize.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class DataChooserIndeks {
	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserIndeks.class);

	/**
	 * Both sides of each like go through lower(), so matching ignores case even though the text is
	 * upper-cased first. :val and :val2 carry the same text, one for each column, and distinct
	 * drops repeated material rows.
	 */
	private final String query = "select distinct nr_materialu, nazwa_materialu, jednostka from pm_cust_materialy "
			+ "where zaklad = :zaklad and (lower(nr_materialu) like '%'+ lower(:val) + '%' or lower(nazwa_materialu) like '%'+ lower(:val2) +'%')";
	
	public List<Map<String, Object>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String wartoscWpisana = mCriteria.get(
				"GetDataChooserContentServlet_parameter_query");
		
		// A missing text or zaklad becomes an empty string. An empty text matches every material
		// of the zaklad, while an empty zaklad matches only rows whose zaklad equals the empty
		// string.
		if(wartoscWpisana == null)
			wartoscWpisana = "";
		wartoscWpisana = wartoscWpisana.toUpperCase();
		
		String zaklad = mCriteria.get("zaklad");
		
		if(zaklad == null)
			zaklad = "";
		
		log.debug("wartoscwpisana: " + wartoscWpisana);
		log.debug("zaklad: " + zaklad);

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		SQLBuilder builder = new SQLBuilder(query);
		
		builder.addScalar("nr_materialu", StandardBasicTypes.STRING);
		builder.addScalar("nazwa_materialu", StandardBasicTypes.STRING);
		builder.addScalar("jednostka", StandardBasicTypes.STRING);
		
		Map<String,Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("zaklad", zaklad);
		hmWhereCondition.put("val", wartoscWpisana);
		hmWhereCondition.put("val2", wartoscWpisana);
		
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		// The finder's result replaces the empty list created above. Paging happens afterwards
		// with subList over the whole result.
		results = finder.find(builder);
		
		iloscWynikow = results.size();
		
		log.debug("size: " + iloscWynikow);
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
