/*
 * Serves a paged data chooser listing correction invoices. getDataChooserResult normalises the
 * sort direction and column, then runs one SQL search through znajdzNumeryFaktur. It renames three
 * result keys to the chooser's field names and returns one page. The total hit count is kept in a
 * static field that getDataChooserResultSize reads, so the size call must follow a result call and
 * reports whichever search ran last in any instance. Only rows with status 99 or 98 are listed.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/***
 * Klasa DATA CHOOSERA
 */
public class P0039DataChooserNumerFakturyKorygowanej
{

    /**
     * Count of the whole unpaged result of the last search; static, so every instance shares and
     * overwrites it.
     */
    private static int iloscWynikow;

	/**
	 * Sort columns accepted in the ORDER BY clause; the chosen column is pasted into the SQL text,
	 * and any name not listed falls back to pm_idx_ax_fakt.nr_faktury_sap.
	 */
	private static final List<String> KOLUMNY_SORTOWANIA = Arrays.asList(
			"nr_dostawcy_sap",
			"nazwa_dostawcy",
			"pm_idx_ax_fakt.nr_faktury_sap",
			"pm_idx_ax_fakt.rok_fiskalny",
			"pm_idx_ax_fakt.nr_faktury",
			"nr_faktury",
			"nipDostawcySap",
			"miasto",
			"kodPocztowy",
			"ulica",
			"kraj",
			"osoba_odpowiedzialna",
			"osoba_odpowiedzialna_login");

	public static Logger log = Logger.getLogger(P0039DataChooserNumerFakturyKorygowanej.class);

    public List<Map<String,Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			 String sOrder,Map<String,String> mCriteria,Map<String, String> mCustomKeys )
	{

		// nr_faktury_korygowanej is left as it is, possibly null; znajdzNumeryFaktur skips null or
		// empty criteria alike, so the empty defaults below only mean no filter.
		String wpisanyNumerFaktury = mCriteria.get("nr_faktury_korygowanej");
		String idDostawcy = mCriteria.get("nr_dostawcy_sap");
		String numerFakturyPierwotnej = mCriteria.get("nr_faktury_pierwotnej");
		String nazwaDostawcy = mCriteria.get("nazwa_dostawcy");

		//brakujace kryteria zamieniane na puste wartosci
		if(idDostawcy==null)
		{
			idDostawcy="";
		}
		if(nazwaDostawcy==null)
		{
			nazwaDostawcy="";
		}
		if(numerFakturyPierwotnej==null)
		{
			numerFakturyPierwotnej="";
		}

		// Anything but asc or desc, in any case, becomes asc, because the direction is also pasted
		// into the SQL text.
		if(sOrder==null
				|| sOrder.compareTo("")==0)
		{
			sOrder="asc";
		}
		else if(!sOrder.equalsIgnoreCase("asc")
				&& !sOrder.equalsIgnoreCase("desc"))
		{
			sOrder="asc";
		}

		// Chooser field names are mapped to table columns, e.g. rok_faktury_korygowanej becomes
		// pm_idx_ax_fakt.rok_fiskalny; other names pass on unchanged and are then checked against
		// KOLUMNY_SORTOWANIA.
		if(sOrderProperty==null
				|| sOrderProperty.compareTo("")==0)
		{
			sOrderProperty="pm_idx_ax_fakt.nr_faktury_sap";
		}
		else
		{
			if(sOrderProperty.compareTo("nr_faktury_korygowanej")==0)
			{
				sOrderProperty="pm_idx_ax_fakt.nr_faktury_sap";
			}
			else
			{
				if(sOrderProperty.compareTo("nr_faktury_pierwotnej")==0)
				{
					sOrderProperty="pm_idx_ax_fakt.nr_faktury";
				}
				else
				{
					if(sOrderProperty.compareTo("rok_faktury_korygowanej")==0)
					{
						sOrderProperty="pm_idx_ax_fakt.rok_fiskalny";
					}
				}
			}
		}

		if(!KOLUMNY_SORTOWANIA.contains(sOrderProperty))
		{
			sOrderProperty="pm_idx_ax_fakt.nr_faktury_sap";
		}
		

		// Argument order matters: sOrder lands in the parameter named orderProperty and
		// sOrderProperty in orderColumn, which the template places as ORDER BY column, then
		// direction.
		List<Map<String, Object>> results = znajdzNumeryFaktur(numerFakturyPierwotnej, idDostawcy,nazwaDostawcy, wpisanyNumerFaktury, sOrder, sOrderProperty);

		for(Map<String, Object> result : results)
		{
			// Each value is read before its old key is removed, so nr_faktury_sap becomes
			// nr_faktury_korygowanej, nr_faktury becomes nr_faktury_pierwotnej and rok_fiskalny
			// becomes rok_faktury_korygowanej.
			result.put("nr_faktury_korygowanej", result.get("nr_faktury_sap"));
			result.remove("nr_faktury_sap");
			result.put("nr_faktury_pierwotnej", result.get("nr_faktury"));
			result.remove("nr_faktury");
			result.put("rok_faktury_korygowanej", result.get("rok_fiskalny"));
			result.remove("rok_fiskalny");
		}




		iloscWynikow = results.size();
		// Paging is done in memory on the full list: with 25 rows, start 20 and limit 10, the end
		// 30 is clamped to 25 and rows 20 to 24 are returned. nStartItem must not exceed the row
		// count or subList throws.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}


		return results.subList(nStartItem, nEndItem);
	}

    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}


	/**
	 * Builds the query from a template: each non-empty criterion appends an AND with a
	 * case-insensitive LIKE on a bound parameter wrapped in percent signs, e.g. 123 becomes %123%.
	 * The sort placeholders are replaced afterwards.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> znajdzNumeryFaktur (
			String numerFakturyPierwotnej,
			String idDostawcy,
			String nazwaDostawcy,
			String numerSapFaktury,
			String  orderProperty,
			String orderColumn
		)
	{
		// Invoices are joined to pm_cust_fakt_naglowek on both number and fiscal year; the LEFT
		// JOIN keeps invoices that have no header row.
		String query = "SELECT DISTINCT "
						+" nr_dostawcy_sap, "
						+" nazwa_dostawcy, "
						+" pm_idx_ax_fakt.nr_faktury_sap, "
						+" pm_idx_ax_fakt.rok_fiskalny, "
						+" nr_faktury, "
						+" nip_dostawcy_sap as nipDostawcySap, miasto, "
						+" kod_pocztowy as kodPocztowy, "
						+" ulica, kraj, "
						+" osoba_odpowiedzialna, "
						+" osoba_odpowiedzialna_login "
						+" from pm_idx_ax_fakt "
						+" LEFT JOIN pm_cust_fakt_naglowek "
						+" ON pm_idx_ax_fakt.nr_faktury_sap = pm_cust_fakt_naglowek.nr_faktury_sap "
						+" AND pm_idx_ax_fakt.rok_fiskalny = pm_cust_fakt_naglowek.rok_fiskalny "
						+" WHERE "
						+" (status = '99' "
						+" OR status = '98')"
						+ "@conditions@"
						+ " ORDER BY @orderColumn@ @orderProperty@";

		String conditions = "";
		Map<String, Object> parameters = new HashMap<String, Object>();

		if(numerFakturyPierwotnej!=null
				&& numerFakturyPierwotnej.compareTo("")!=0)
		{
			conditions = conditions.concat(" AND UPPER(pm_idx_ax_fakt.nr_faktury) LIKE UPPER(:numerFakturyPierwotnej)");
			parameters.put("numerFakturyPierwotnej", "%".concat(numerFakturyPierwotnej).concat("%"));
		}
		if(idDostawcy!=null
				&& idDostawcy.compareTo("")!=0)
		{
			conditions = conditions.concat(" AND UPPER(pm_idx_ax_fakt.nr_dostawcy_sap) LIKE UPPER(:idDostawcy)");
			parameters.put("idDostawcy", "%".concat(idDostawcy).concat("%"));
		}
		if(nazwaDostawcy!=null
				&& nazwaDostawcy.compareTo("")!=0)
		{
			conditions = conditions.concat(" AND UPPER(pm_idx_ax_fakt.nazwa_dostawcy) LIKE UPPER(:nazwaDostawcy)");
			parameters.put("nazwaDostawcy", "%".concat(nazwaDostawcy).concat("%"));
		}
		if(numerSapFaktury!=null
				&& numerSapFaktury.compareTo("")!=0)
		{
			conditions = conditions.concat(" AND UPPER(pm_idx_ax_fakt.nr_faktury_sap) LIKE UPPER(:numerSapFaktury)");
			parameters.put("numerSapFaktury", "%".concat(numerSapFaktury).concat("%"));
		}

		query = query.replace("@conditions@", conditions);
		query = query.replace("@orderColumn@", orderColumn);
		query = query.replace("@orderProperty@", orderProperty);

		SQLBuilder builder = new SQLBuilder(query);
		builder.setQuery(query);
		// Parameters are set only when at least one criterion was given.
		if(!parameters.isEmpty())
		{
			builder.setParameters(parameters);
		}
		
		// The scalar names must match the select aliases, such as nipDostawcySap and kodPocztowy,
		// since the result maps are read by these names.
		builder.addScalar("nr_dostawcy_sap", StandardBasicTypes.STRING);
		builder.addScalar("nazwa_dostawcy", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury_sap", StandardBasicTypes.STRING);
		builder.addScalar("rok_fiskalny", StandardBasicTypes.STRING);
		builder.addScalar("nr_faktury", StandardBasicTypes.STRING); //numer pierwotnej faktury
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
