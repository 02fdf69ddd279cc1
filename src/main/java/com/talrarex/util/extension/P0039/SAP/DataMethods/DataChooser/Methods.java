/*
 * Loads a stored SQL query and its column list from configuration tables keyed by datakey, binds
 * request criteria to the query's named placeholders and runs it, returning each row as a
 * column-name map. getQuery picks the stored query by type, getColumnsByKey supplies the columns
 * that addScalars registers, and addConditions fills the parameter map, using hasParameter to see
 * which placeholders the text really contains. A second getDataFromDB overload runs
 * caller-supplied SQL through DirectQuery instead. Both overloads log any exception and return the
 * empty list they started with.
 */
package com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser;

import com.talrarex.util.extension.P0039.DirectQuery;
import com.talrarex.util.extension.P0039.Tools.DataTools.ObjectToList;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.StandardBasicTypes;

public class Methods {

	public static Logger log = Logger.getLogger(Methods.class);
	
	public static List<Map<String,Object>> getDataFromDB(Map<String,String> mCustomKeys, String sOrderProperty, String sOrder, 
			                                             int iLimit, int iOffset, Map<String,String> mCriteria)
	{
		List<Map<String, Object>> response = new ArrayList<Map<String, Object>>();
		 try
		 {
			 String sKey = mCustomKeys.get("key");
			 String sDefault = mCustomKeys.get("default");
			 String sValue = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			 log.debug("sKey: " + sKey + ", sDefault: " + sDefault + ", sValue: " + sValue); 
			 Object[] oDefault = null;
			 if(sDefault != null)
				oDefault = sDefault.split(";",-1);
			 // pobranie zapytania z bazy danych o podanym ID
			 String query = getQuery(sKey,sValue,mCriteria);
			 
			 SQLBuilder builder = new SQLBuilder();

			// getQuery and getColumnsByKey both throw when sKey has no stored rows, and the catch
			// below turns that into an empty result instead of an error.
			List<Map<String, Object>> column_ids = getColumnsByKey(sKey, "N");
			 
			 // Each defined column is registered with StandardBasicTypes.STRING, so the row maps
			 // carry every column under its configured column_name.
			 addScalars(builder, column_ids);

			Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
			 
			 // sprawdzenie, czy uwzgl limit & offset
			 String sLimitOffset = mCustomKeys.get("key_limitandoffset");
			 // With key_limitandoffset the numbers are written into the query text instead of
			 // bound: limit 10 and offset 20 turn :limit and :offset into 10 and 20. Without it
			 // this method uses neither number, so the stored query returns all its rows and
			 // GetData slices them.
			 if(sLimitOffset != null)
			 {
				 query = query.replaceAll(":limit", String.valueOf(iLimit));
				 query = query.replaceAll(":offset", String.valueOf(iOffset));
				 iLimit = 0;
				 iOffset = 0;
			 }
			 // powiazanie znacznikow (warunkow) z konkretnymi wartosciami
			 query = addConditions(query,sValue,mCriteria,hmWhereCondition);
			 builder.setParameters(hmWhereCondition);
			 log.debug("Query: " + query);
			 builder.setQuery(query);
			// pobranie danych
			 SQLFinder finder = FinderFactory.getSQLFinder();
			 response = finder.find(builder);
		 }
		 catch(Exception e)
		 {
			log.error(e.getMessage(),e); 
		 }

		 return response;
	}

	/**
	 * Metoda wykonuje zapytanie SQL za pomoca Hibernatea
	 * @param sQuery - zapytanie
	 * @param iOffset - offset
	 * @param iLimit - limit
	 * @param hmQueryIds - klucze mapy zawieraja nazwe kolumny do pobrania, wartosc klucza 
	 *                     typ kolumny (np. StandardBasicTypes.STRING)
	 * @param hmWhereCondition - klucze mapy przechowuja nazwe zmiennej w zapytaniu,
	 *                           wartość ustawiona jak wartosc PARAMETRU w zapytaniu
	 * @return
	 */
	public static List<Map<String, String>> getDataFromDB(String sQuery, int iOffset, int iLimit,
													      LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds,
			                                              HashMap<String, String> hmWhereCondition)
	{
		log.debug("getDataFromDB");
		DirectQuery dc = new DirectQuery();
		List<Map<String, String>> response = new ArrayList<Map<String, String>>();
		List<Object[]> lList = new ArrayList<Object[]>();
		try
		{
			lList = dc.createHibrenateQuery(sQuery, iOffset, iLimit, hmQueryIds, hmWhereCondition);
			// The column names are passed in the LinkedHashMap's insertion order, the same order
			// DirectQuery registered the scalars in, so each row position lines up with its name.
			response = ObjectToList.convertDataObjectsToList(lList, hmQueryIds.keySet().toArray());
		} catch (Exception e1)
		{
			log.error(e1.getMessage(),e1);
		}
		return response;
	}

	/**
	 * Pobiera zapytanie ze zdefiniowane w bazie
	 * @param sKey - klucz / identyfikator zapytania
	 * @param sValue - wartosc identyfikatora
	 * @param mMap
	 * @return
	 * @throws Exception
	 */
	private static String getQuery(String sKey, String sValue, Map<String,String> mMap) throws Exception
	{
		// A non-empty search value selects type C and an empty or null one type N. If that lookup
		// throws or yields an empty string, the other type is tried once, and a miss there
		// propagates its exception; for example the value abc tries C first, then N.
		String sQueryType = "N";
		if(sValue!=null && !sValue.equals(""))
			sQueryType = "C";

		String sQuery;
		try
		{
			sQuery = getQueryByKey(sKey,sQueryType);
		}
		catch(Exception e)
		{
			log.debug(e.getMessage());
			sQuery = "";
		}
		
		if(sQuery.equals(""))
		{
			if(sQueryType.equalsIgnoreCase("C"))
				sQueryType = "N";
			else
				sQueryType = "C";
			sQuery = getQueryByKey(sKey,sQueryType);
		}
		return sQuery;
	}
	
	/**
	 * Metoda dodaje ograniczenia
	 * @param sQuery
	 * @param sValue
	 * @param mMap
	 * @param hmParameters
	 * @return
	 */
	private static String addConditions(String sQuery, String sValue, Map<String,String> mMap, Map<String,Object> hmParameters)
	{
		// The search value is bound as val only when the text contains :val; once val is bound
		// this way, a criteria entry named val is skipped by the loop below.
		if(sValue != null && !sValue.equals("") && hasParameter(sQuery, "val"))
		{
				hmParameters.put("val", sValue);
		}

		// dodanie parametrow, ktore byly wywolaniem ze strony
		Set<String> sMap = mMap.keySet();
		Iterator<String> iter = sMap.iterator();
		while(iter.hasNext())
		{
			String sTemp = iter.next();
			// Only criteria whose placeholder occurs in the query are bound, so extra request
			// parameters are left out of the parameter map.
			if(!hmParameters.containsKey(sTemp) && hasParameter(sQuery, sTemp))
			{
				log.debug("binding: :" + sTemp + ",to: " + mMap.get(sTemp));
				hmParameters.put(sTemp, mMap.get(sTemp));
			}
		}
		// The text comes back unchanged; every condition travels through hmParameters.
		return sQuery;
	}

	private static boolean hasParameter(String sQuery, String sName)
	{
		// Matches a whole placeholder only: for name id, x = :id matches, while :idx, a:id and the
		// cast y::id do not.
		return Pattern.compile("(?<![:\\w]):" + Pattern.quote(sName) + "(?!\\w)").matcher(sQuery).find();
	}
	/**
	 * Dodaje do wyniku zapytania kolumny z mapy
	 * @param builder
	 * @param hmQueryIds
	 */
	private static void addScalars(SQLBuilder builder, List<Map<String, Object>> hmQueryIds)
	{
		for(Map<String,Object> i : hmQueryIds)
		{
			String column_name = (String) i.get("column_name");
			String column_type = (String) i.get("column_type");
			builder.addScalar(column_name, StandardBasicTypes.STRING);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static String getQueryByKey(String sKey, String sQueryType) throws Exception // pomocnicza metoda
	{
		String sQueryIn = "select query from pm_cust_query where datakey = :key and type = :type";
		SQLFinder finder = null;
		SQLBuilder builder = new SQLBuilder(sQueryIn);
		builder.addScalar("query", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("key",sKey);
		hmWhereCondition.put("type", sQueryType);
		builder.setParameters(hmWhereCondition);
		finder = FinderFactory.getSQLFinder();
		
		List<Map<String,Object>> listOfMaps = finder.find(builder);
		
		
		if(listOfMaps!=null && listOfMaps.size() > 0)
		{
			// When several rows share the datakey and type, only the first row's query is used.
			String sQuery = (String)listOfMaps.get(0).get("query");
			log.debug("sQuery: " + sQuery);
			return sQuery;
		}
		else throw new Exception("Brak zapytania dla klucza " + sKey + ", sQueryType: " + sQueryType);
	}
	/**
	 * Metoda pobiera definicje kolumn
	 * @param sKey
	 * @param sQueryType
	 * @return
	 * @throws Exception
	 */
	private static List<Map<String, Object>> getColumnsByKey(String sKey, String sQueryType) throws Exception // pomocnicza metoda
	{
		String sQueryIn = "select column_name, column_type from pm_cust_columns where datakey = :key ";
		SQLFinder finder = null;
		SQLBuilder builder = new SQLBuilder(sQueryIn);
		builder.addScalar("column_name", StandardBasicTypes.STRING);
		builder.addScalar("column_type", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("key",sKey);
		builder.setParameters(hmWhereCondition);
		finder = FinderFactory.getSQLFinder();
		
		List<Map<String,Object>> listOfMaps = finder.find(builder);
		
		
		// A key with no column rows throws here, so no stored query runs without column
		// definitions.
		if(listOfMaps!=null && listOfMaps.size() > 0)
		{
			return listOfMaps;
		}
		else throw new Exception("Brak definicji kolumn dla klucza " + sKey);
	}
	
}
