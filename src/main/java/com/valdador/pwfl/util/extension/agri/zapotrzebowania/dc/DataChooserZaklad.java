/*
 * Lists dzial and zaklad pairs from pm_cust_zaklad_dzial_agri whose zaklad contains the typed
 * text, joined to pm_cust_zaklady for the zaklad name. The database rows are copied into String
 * maps keyed dzial, zaklad and zaklad_nazwa, then paged in memory. The unpaged count is stored
 * statically for getDataChooserResultSize.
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

//ZAKLADY
public class DataChooserZaklad {
	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserZaklad.class);
	
	/**
	 * The left join keeps pairs that have no matching zaklad record; their zaklad_nazwa comes back
	 * null and is replaced by an empty string below. Using lower() on both sides makes the match
	 * ignore case.
	 */
	private final static String query = "select zd.dzial, zd.zaklad, za.zaklad_nazwa from pm_cust_zaklad_dzial_agri zd " +
			"left join pm_cust_zaklady za on za.zaklad_symbol = zd.zaklad " +
			"where lower(zd.zaklad) like '%' + lower(:zaklad) + '%';";

	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String wartoscWpisana = mCriteria.get(
				"GetDataChooserContentServlet_parameter_query");
		
		// An absent query becomes an empty string, so the pattern reduces to '%%' and matches
		// every row with a non-null zaklad.
		if(wartoscWpisana == null)
			wartoscWpisana = "";
		wartoscWpisana = wartoscWpisana.toUpperCase();
		
		log.debug("wartoscwpisana: " + wartoscWpisana);
		
		List<Map<String, String>> dc_list = new ArrayList<Map<String,String>>();
		
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("dzial", StandardBasicTypes.STRING);
		builder.addScalar("zaklad", StandardBasicTypes.STRING);
		builder.addScalar("zaklad_nazwa", StandardBasicTypes.STRING);
		
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("zaklad", wartoscWpisana);
		
		builder.setParameters(hmWhereCondition);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> db_results = finder.find(builder);
		
		for(Map<String, Object> i : db_results) {
			// Values are cast to String, matching the STRING scalars declared above. Only a null
			// name is replaced, while a null dzial or zaklad is copied as null.
			String dzial = (String)i.get("dzial");
			String zaklad = (String)i.get("zaklad");
			String zaklad_nazwa = (String)i.get("zaklad_nazwa");
			if(zaklad_nazwa == null)
				zaklad_nazwa = "";
			
			Map<String, String> newMap = new HashMap<String,String>();
			newMap.put("dzial", dzial);
			newMap.put("zaklad", zaklad);
			newMap.put("zaklad_nazwa", zaklad_nazwa);
			
			dc_list.add(newMap);
		}
		
		iloscWynikow = dc_list.size();
		
		log.debug("size: " + iloscWynikow);
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= dc_list.size())
			nEndItem = dc_list.size();
		return dc_list.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return iloscWynikow;
	}

}
