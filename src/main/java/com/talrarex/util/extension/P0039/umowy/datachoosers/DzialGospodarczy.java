/*
 * Serves a paged list for a data chooser. getDataChooserResult reads business-unit symbols from
 * the criteria, queries pm_cust_jednZakUmowy for the matching units and plants, stores the total
 * row count and returns one page. getDataChooserResultSize returns that stored count, so it must
 * be called after getDataChooserResult. Because the count is static, the last query run in the JVM
 * decides the value.
 */
package com.talrarex.util.extension.P0039.umowy.datachoosers;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class DzialGospodarczy
{

	// liczba wynikow ostatniego zapytania, zwracana przez getDataChooserResultSize
	private static int iloscWynikow;
	
	private static Logger log = Logger.getLogger(DzialGospodarczy.class);
	public List<java.util.Map<String, Object>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    	// The custom key holds the name of the criterion to read, so the unit value is looked up
    	// in two steps.
    	String id_jednostki = mCustomKeys.get("id_jednostki");
    	String jednostka_gosp = mCriteria.get(id_jednostki);
    	
    	log.debug("id_jednostki: "+id_jednostki +", jednostka_gosp = "+jednostka_gosp);
    	
    	//zapytanie dadane do bazy
    	String query = "select jednostka_symbol, jednostka_opis, zaklad_symbol, zaklad_opis from pm_cust_jednZakUmowy where jednostka_symbol in (SELECT * FROM dbo.Split(:jednostkaGospodarcza, ';'))";
    	SQLBuilder builder = new SQLBuilder(query);
    	//przypisanie wynikow do pol
    	builder.addScalar("jednostka_symbol", StandardBasicTypes.STRING);
        builder.addScalar("jednostka_opis", StandardBasicTypes.STRING);
        builder.addScalar("zaklad_symbol", StandardBasicTypes.STRING);
        builder.addScalar("zaklad_opis", StandardBasicTypes.STRING);
        
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		// The whole criterion string is bound as a single parameter and passed together with ';'
		// to dbo.Split inside the query.
		hmWhereCondition.put("jednostkaGospodarcza", jednostka_gosp);

		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		results = finder.find(builder);

		iloscWynikow = results.size();

		// The end index is clamped to the result size: with 25 rows, start 20 and limit 10, the
		// end 30 becomes 25 and five rows are returned.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
			nEndItem = results.size();

		return results.subList(nStartItem, nEndItem);
    }

	/**
	 * Both arguments are ignored; the value is whatever the last getDataChooserResult call stored.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}

}
