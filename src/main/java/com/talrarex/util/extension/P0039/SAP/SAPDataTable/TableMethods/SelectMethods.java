/*
 * Checks single codes entered for table rows against pm_cust_* reference tables, each method
 * running one parameterised equality lookup through SQLFinder. Most lookups return the value
 * stored in the first matching row, and on a miss return the text CommentsMethods gives for a
 * fixed message key, so callers tell the two cases apart only by the returned string.
 * pobierzJednostkeMaterialu instead maps a material number to its unit with a literal fallback,
 * and getWebServiceClient reads the user and password columns for a client type into a map.
 */
package com.talrarex.util.extension.P0039.SAP.SAPDataTable.TableMethods;

import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class SelectMethods {

	public static Logger log = Logger.getLogger(SelectMethods.class);
	
	/**
	 * Metoda pobiera forme platnosci
	 * @param sFormaPlatnosci
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzFormePlatnosci(String sFormaPlatnosci)
	{
		// Returns the kod column of the first match, so the caller gets the code as stored in
		// pm_cust_forma_platnosci; a null or empty result list leads to the m_sm_001 message text
		// instead.
		String sQuery = "select kod from pm_cust_forma_platnosci where kod = :sKod";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("kod", StandardBasicTypes.STRING);
		Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("sKod",sFormaPlatnosci);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			return (String) lList.get(0).get("kod");
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_001");
			return sTemp;
		}
	}

	/**
	 * Metoda pobiera jednostki gospodarcze.
	 * @param sJednGosp
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzJednGosp(String sJednGosp)
	{
		// Same lookup pattern against pm_cust_jednostki; a miss returns the m_sm_002 message text,
		// which a caller can only tell from a valid code by comparing it with the input.
		String sQuery = "select kod from pm_cust_jednostki where kod = :sKod";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("kod", StandardBasicTypes.STRING);
		Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("sKod",sJednGosp);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			return (String) lList.get(0).get("kod");
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_002");
			return sTemp;
		}
	}

	/**
	 * Metoda pobiera symbol zakładu
	 * @param sZaklad
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzZaklad(String sZaklad)
	{
		// Unlike the other lookups, the value is read with toString() instead of a String cast, so
		// a non-string zaklad_symbol value is turned into text; a miss returns the m_sm_005
		// message text.
		String sQuery = "select zaklad_symbol from pm_cust_zaklady where zaklad_symbol = :sZaklad";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("zaklad_symbol", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("sZaklad",sZaklad);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			log.debug("SelectMethods *** pobierz zaklad *** zaklad = " + lList.get(0).toString());
			Map<String,Object> m = lList.get(0);

			String zaklad = m.get("zaklad_symbol").toString();
			log.debug("Zakład poprawiony = " + zaklad);
			return zaklad;
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_005");
			return sTemp;
		}
	}

	/**
	 * pobiera klucz kraju
	 * @param sKraj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzKraj(String sKraj)
	{
		// The binding goes by map key, so klucz_kraju must stay the same as the :klucz_kraju
		// placeholder name in the query; a miss returns the m_sm_003 message text.
		String sQuery = "select klucz_kraju from pm_cust_kraj where klucz_kraju = :klucz_kraju";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("klucz_kraju", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("klucz_kraju",sKraj);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			return (String) lList.get(0).get("klucz_kraju");
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_003");
			return sTemp;
		}
		
	}

	/**
	 * pobiera walute
	 * @param sWaluta
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzWalute(String sWaluta)
	{
		// The value is logged before the pm_cust_waluty lookup by kod_iso; a miss returns the
		// m_sm_004 message text.
		log.debug("Waluta: " + sWaluta);

		String sQuery = "select kod_iso from pm_cust_waluty where kod_iso = :kod_iso";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("kod_iso", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("kod_iso",sWaluta);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			return (String) lList.get(0).get("kod_iso");
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_004");
			return sTemp;
		}
		
	}
	/**
	 * pobiera login i haslo uzytkownika z bazy
	 * @param sType
	 * @return HashMap - uzytkownik, haslo
	 */
	@SuppressWarnings({ "unchecked", "unchecked", "unchecked" })
	public static HashMap<String,String> getWebServiceClient(String sType)
	{
		// The map starts empty and stays empty when no row has the given typ, so callers must
		// handle missing uzytkownik and haslo keys; with several rows only the first is read.
		HashMap<String,String> hMap = new HashMap<String,String>();
		String sQuery = "select uzytkownik, haslo from pm_cust_ws_klient where typ = :sTyp";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("uzytkownik", StandardBasicTypes.STRING);
		builder.addScalar("haslo", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("sTyp",sType);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			Map<String, Object> obj = lList.get(0);
			hMap.put("uzytkownik", (String)obj.get("uzytkownik"));
			hMap.put("haslo", (String)obj.get("haslo"));
		}
		return hMap;

	}

	/**
	 * Metoda pobiera z bazy danych jednostke z listy materialow
	 * @param sJednMaterialu
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzJednMaterialu(String sJednMaterialu)
	{
		// distinct folds repeated units across materials into one row, and the value checked is
		// the unit itself, not a material number; a miss returns the m_sm_006 message text.
		String sQuery = "select distinct jednostka from pm_cust_materialy where jednostka = :sJednostka";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("jednostka", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("sJednostka",sJednMaterialu);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			return (String) lList.get(0).get("jednostka");
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_006");
			return sTemp;
		}
	}

	/**
	 * Metoda pobiera z bazy danych warunek platnosci
	 * @param sWarunekPlatnosci
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String pobierzWarunekPlatnosci(String sWarunekPlatnosci)
	{
		// distinct folds repeated conditions into one row; a miss returns the m_sm_007 message
		// text.
		String sQuery = "select distinct warunek from pm_cust_warunki_platnosci where warunek = :sWarunek";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("warunek", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("sWarunek",sWarunekPlatnosci);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		if(lList!=null && lList.size() > 0)
		{
			return (String) lList.get(0).get("warunek");
		}
		else
		{
			String sTemp = CommentsMethods.getComments("m_sm_007");
			return sTemp;
		}
	}
	/**
	 * Looks units up by nr_materialu, and a material with several distinct units yields several
	 * rows; with no ORDER BY, the query does not fix which one comes first and is returned. A
	 * material with no rows gets the literal SZT instead of a message text.
	 */
	@SuppressWarnings({ "unchecked", "unchecked", "unchecked" })
	public static String pobierzJednostkeMaterialu(String sMaterial)
	{
		log.debug("Material: " + sMaterial);
		String sQuery = "select distinct jednostka from pm_cust_materialy where nr_materialu = :kod_materialu";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("jednostka", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("kod_materialu",sMaterial);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> lList = finder.find(builder);
		log.debug("Odczytano jednostki z bazy danych");
		
		if(lList!=null && lList.size() > 0)
		{
			String s = (String) lList.get(0).get("jednostka");
			log.debug(s);
			return s;
		}
		else
			return "SZT";
	}
	
}
