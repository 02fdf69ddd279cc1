/*
 * Looks up corrected invoices for a data chooser. It normalises the filter and sort inputs, runs a
 * native SQL query over pm_idx_agri_fakt joined to pm_cust_fakt_naglowek, renames the invoice
 * columns to the chooser's field names and pages the rows in memory. The sort column and direction
 * are substituted into the query text, while the filters are bound as LIKE parameters. The full
 * row count is kept in a static field, so getDataChooserResultSize reports the size from the most
 * recent result call.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class DataChooserNumerFakturyKorygowanej
{
	private static Logger log = Logger.getLogger(DataChooserNumerFakturyKorygowanej.class);
	private static int iloscWynikow = 0;
	/**
	 * These are the accepted sort columns as they appear in the SELECT list, including the aliases
	 * nipDostawcySap and kodPocztowy. After the chooser names are mapped, any other value falls
	 * back to the SAP invoice number.
	 */
	private static final List<String> KOLUMNY_SORTOWANIA = Arrays.asList(
			"nr_dostawcy_sap", "nazwa_dostawcy", "pm_idx_agri_fakt.nr_faktury_sap", "pm_idx_agri_fakt.rok_fiskalny",
			"nr_faktury", "nipDostawcySap", "miasto", "kodPocztowy", "ulica", "kraj",
			"osoba_odpowiedzialna", "osoba_odpowiedzialna_login");
	
	public List<Map<String, Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		String wpisanyNumerFaktury = mCriteria.get("nr_faktury_korygowanej");
		String idDostawcy = mCriteria.get("nr_dostawcy_sap");
		String numerFakturyPierwotnej = mCriteria.get("nr_faktury_pierwotnej");
		String nazwaDostawcy = mCriteria.get("nazwa_dostawcy");
		
		// Null filters become empty strings, which the query builder treats as no condition. The
		// typed invoice number is left as it is because the builder also checks it for null.
		if(idDostawcy == null)
		{
			idDostawcy = "";
		}
		
		if(nazwaDostawcy == null)
		{
			nazwaDostawcy = "";
		}
		
		if(numerFakturyPierwotnej == null)
		{
			numerFakturyPierwotnej = "";
		}
		
		// Only asc or desc, in any letter case, pass through. Null, empty or any other value
		// becomes asc.
		if (sOrder == null || sOrder.compareTo("") == 0)
		{
			sOrder = "asc";
		}
		else if (!sOrder.equalsIgnoreCase("asc") && !sOrder.equalsIgnoreCase("desc"))
		{
			// kierunek sortowania trafia wprost do zapytania
			sOrder = "asc";
		}
		
		// Chooser field names are mapped back to query columns, the reverse of the renaming done
		// on the results.
		if (sOrderProperty != null && sOrderProperty.compareTo("") != 0)
		{
			if(sOrderProperty.compareTo("nr_faktury_korygowanej") == 0)
			{
				sOrderProperty = "pm_idx_agri_fakt.nr_faktury_sap";
			}
			else if(sOrderProperty.compareTo("nr_faktury_pierwotnej") == 0)
			{
				sOrderProperty = "pm_idx_agri_fakt.nr_faktury";
			}
			else if(sOrderProperty.compareTo("rok_faktury_korygowanej") == 0)
			{
				sOrderProperty = "pm_idx_agri_fakt.rok_fiskalny";
			}
			else if(!KOLUMNY_SORTOWANIA.contains(sOrderProperty))
			{
				// kolumna sortowania trafia wprost do zapytania
				sOrderProperty = "pm_idx_agri_fakt.nr_faktury_sap";
			}
		}
		else
		{
			sOrderProperty = "pm_idx_agri_fakt.nr_faktury_sap";
		}
		
		// The direction is passed as orderProperty and the column as orderColumn, and the template
		// places them as ORDER BY column direction. For example, nr_faktury_pierwotnej with no
		// direction gives ORDER BY pm_idx_agri_fakt.nr_faktury asc.
		List<Map<String, Object>> results = znajdzNumeryFaktur(numerFakturyPierwotnej, idDostawcy, nazwaDostawcy, wpisanyNumerFaktury, sOrder, sOrderProperty);
		
		// In each row the nr_faktury_sap, nr_faktury and rok_fiskalny values move to
		// nr_faktury_korygowanej, nr_faktury_pierwotnej and rok_faktury_korygowanej, the names the
		// chooser fields use.
		for (Map<String, Object> result : results) 
		{
			result.put("nr_faktury_korygowanej", result.get("nr_faktury_sap"));
			result.remove("nr_faktury_sap");
			result.put("nr_faktury_pierwotnej", result.get("nr_faktury"));
			result.remove("nr_faktury");
			result.put("rok_faktury_korygowanej", result.get("rok_fiskalny"));
			result.remove("rok_fiskalny");
		}
		
        iloscWynikow = results.size();

        // Paging runs on the whole result. For example, start 20 with limit 10 over 25 rows gives
        // end 30, clipped to 25, which returns rows 20 to 24.
        int nEndItem = (nStartItem + nLimit);
        if (nEndItem >= results.size())
        {
            nEndItem = results.size();
        }
        return results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}
	
	/**
	 * Builds the query by placeholder substitution, binds one parameter for each non-empty filter
	 * and maps each selected column to a string scalar.
	 */
	private List<Map<String,Object>> znajdzNumeryFaktur(String numerFakturyPierwotnej, String idDostawcy, String nazwaDostawcy, String numerSapFaktury, String orderProperty, String orderColumn)
	{
		String query = "SELECT DISTINCT nr_dostawcy_sap, nazwa_dostawcy, pm_idx_agri_fakt.nr_faktury_sap, pm_idx_agri_fakt.rok_fiskalny, nr_faktury, nip_dostawcy_sap as nipDostawcySap, miasto, kod_pocztowy as kodPocztowy, ulica, kraj, osoba_odpowiedzialna, osoba_odpowiedzialna_login"
				+ " from pm_idx_agri_fakt"    
				+" LEFT JOIN pm_cust_fakt_naglowek ON pm_idx_agri_fakt.nr_faktury_sap = pm_cust_fakt_naglowek.nr_faktury_sap AND pm_idx_agri_fakt.rok_fiskalny = pm_cust_fakt_naglowek.rok_fiskalny" 
				+" WHERE (status = '99' OR status = '98')@conditions@"
				+" ORDER BY @orderColumn@ @orderProperty@";
		
	    String conditions = "";
	    
	    // Each non-empty filter adds a LIKE test with both sides upper-cased, so matching ignores
	    // letter case.
	    if(numerFakturyPierwotnej != null && numerFakturyPierwotnej.compareTo("") != 0)
	    {
	    	conditions = conditions.concat(" AND UPPER(pm_idx_agri_fakt.nr_faktury) LIKE UPPER(:numerFakturyPierwotnej)");
	    }
	    
	    if(idDostawcy != null && idDostawcy.compareTo("") != 0)
	    {
	    	conditions = conditions.concat(" AND UPPER(pm_idx_agri_fakt.nr_dostawcy_sap) LIKE UPPER(:idDostawcy)");
	    }
	    
	    if(nazwaDostawcy != null && nazwaDostawcy.compareTo("") != 0)
	    {
	    	conditions = conditions.concat(" AND UPPER(pm_idx_agri_fakt.nazwa_dostawcy) LIKE UPPER(:nazwaDostawcy)");
	    }
	    
	    if(numerSapFaktury != null && numerSapFaktury.compareTo("") != 0)
	    {
	    	conditions = conditions.concat(" AND UPPER(pm_idx_agri_fakt.nr_faktury_sap) LIKE UPPER(:numerSapFaktury)");
	    }
	    
	    query = query.replace("@conditions@", conditions).replace("@orderColumn@", orderColumn).replace("@orderProperty@", orderProperty);
	    
		SQLBuilder builder = new SQLBuilder(query);	
		// Parameters are set under the same non-empty tests as the conditions above, so each named
		// placeholder in the text gets a value. Each value is wrapped in % for substring matching,
		// so 123 becomes %123%.
		if(numerFakturyPierwotnej != null && numerFakturyPierwotnej.compareTo("") != 0)
		{
			builder.setParameter("numerFakturyPierwotnej", "%" + numerFakturyPierwotnej + "%");
		}
		if(idDostawcy != null && idDostawcy.compareTo("") != 0)
		{
			builder.setParameter("idDostawcy", "%" + idDostawcy + "%");
		}
		if(nazwaDostawcy != null && nazwaDostawcy.compareTo("") != 0)
		{
			builder.setParameter("nazwaDostawcy", "%" + nazwaDostawcy + "%");
		}
		if(numerSapFaktury != null && numerSapFaktury.compareTo("") != 0)
		{
			builder.setParameter("numerSapFaktury", "%" + numerSapFaktury + "%");
		}
		// Scalar names follow the labels the query returns, using the aliases where the SELECT
		// gives one. The renaming loop in getDataChooserResult relies on these keys.
		builder.addScalar("nr_dostawcy_sap", StandardBasicTypes.STRING);
		builder.addScalar("nazwa_dostawcy", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury_sap", StandardBasicTypes.STRING);
		builder.addScalar("rok_fiskalny", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury", StandardBasicTypes.STRING);
		builder.addScalar("nipDostawcySap", StandardBasicTypes.STRING);
		builder.addScalar("miasto", StandardBasicTypes.STRING);
		builder.addScalar("kodPocztowy", StandardBasicTypes.STRING);
		builder.addScalar("ulica", StandardBasicTypes.STRING);
		builder.addScalar("kraj", StandardBasicTypes.STRING);
		builder.addScalar("osoba_odpowiedzialna", StandardBasicTypes.STRING);
		builder.addScalar("osoba_odpowiedzialna_login", StandardBasicTypes.STRING);
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfResults = finder.find(builder);
		return listOfResults;
		
	}

}
