/*
 * Resolves an approver login for a dekretacja group and number, and supplies the lookup lists that
 * go with it, all through native SQL built with SQLBuilder, bound by named-parameter maps and run
 * by the SQLFinder from FinderFactory. getGrupaDekretacji turns a one-character type code into one
 * of four group labels, and pobierzTypyDekretacjiDlaAgri attaches that label to each type row read
 * from the database. The label then steers both wybierzAkceptujacegoOdTypuDekretacji, which picks
 * the approver, and pobierzNumeryDlaAgri, which searches numbers inside a zaklad. The remaining
 * methods list user ids for an obszar, zaklad or jednostka, or check a SAP number against the
 * kontrahent table. Beyond its constants and logger the class holds no state.
 */
package com.valdador.pwfl.util.extension.agri;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * All members are static, so the class is used only through its constants and static methods.
 */
public class AgriTools {

	/**
	 * The four group labels returned by getGrupaDekretacji and compared with equals in the other
	 * methods, so the exact text matters; changing one changes the grupa_dekretacja values callers
	 * receive and the branch they reach.
	 */
	public static final String MPK = "MPK";
	public static final String ZAPAS = "Zapas";
	public static final String ELEMENT_PSP = "Element PSP";
	public static final String ZLECENIE_CO = "Zlecenie CO";
	/**
	 * Has no bind parameters, so pobierzTypyDekretacjiDlaAgri passes an empty parameter map; a row
	 * is kept when status_wf is either 'Y' or 'Agri'.
	 */
	public static final String QUERY_TYP_DEKRETACJI = "SELECT typ_dekretacja, oznaczenie FROM pm_cust_typ_dekretacji WHERE status_wf = 'Y' OR status_wf = 'Agri'";
	
	private static Logger log = Logger.getLogger(AgriTools.class);
	
	/**
	 * Maps a type code to its group label: "3" gives MPK, "Z" Zapas, "P" Element PSP, "F" Zlecenie
	 * CO, and any other code yields the empty string. A null argument throws NullPointerException
	 * at the first equals, because the call is made on the argument itself.
	 */
	public static String getGrupaDekretacji(String typ_dekretacja)
	{
		String grupa_dekretacja = "";
		if (typ_dekretacja.equals("3"))
		{
			grupa_dekretacja = MPK;
		}
		else if (typ_dekretacja.equals("Z"))
		{
			grupa_dekretacja = ZAPAS;
		}
		else if (typ_dekretacja.equals("P"))
		{
			grupa_dekretacja = ELEMENT_PSP;
		}
		else if (typ_dekretacja.equals("F"))
		{
			grupa_dekretacja = ZLECENIE_CO;
		}
		log.debug("typ: " + typ_dekretacja + ", grupa: " + grupa_dekretacja);
		return grupa_dekretacja;
	}

	/**
	 * Returns the approver login for one line, choosing the lookup by group label. Found owners
	 * get the domain prefix and lower case when the prefix is missing, e.g. "ABC" becomes the
	 * prefix followed by "abc". When nothing is found, the MPK farmer, PSP and Zlecenie CO
	 * branches throw Exception with a message, while the Zapas branch and an unknown group return
	 * the empty string.
	 */
	public static String wybierzAkceptujacegoOdTypuDekretacji(String grupa_dekretacji, String numer, String tworzacy,
			String zapotrzebowanieDla, boolean czy_rolnik_dla_psp, String nr_kontrahenta_sap) throws Exception
	{
		log.debug("grupa_dekretacji : " + grupa_dekretacji + ", numer: " + numer + ", tworzacy: " + tworzacy + ", zapotrzebowanieDla: " + zapotrzebowanieDla + ", czy_rolnik: " + czy_rolnik_dla_psp + ", nr_kontrahenta_sap: " + nr_kontrahenta_sap);
		if (grupa_dekretacji.equals(MPK))
		{
			// For a farmer the approver comes from the PSP row whose nr_rolnika matches the
			// kontrahent number, not from the MPK owner, and numer is not used on this path.
			if (czy_rolnik_dla_psp)
			{
				// nr_rolnika porownywany bez zer wiodacych
				String query = "select lower(p.servman_usrnam) as owner from pm_cust_kontrahent k join pm_cust_psp p on k.nr_kontrahenta_sap = substring(p.nr_rolnika, patindex('%[^0]%',p.nr_rolnika), 10) where p.servman_usrnam is not null and k.grupa_kont = 'A550' and k.nr_kontrahenta_sap = :nrkontrahentasap order by p.servman_usrnam";

				// patindex finds the first non-zero character and substring keeps up to 10
				// characters from there, so nr_rolnika '00012345' is compared as '12345'. ORDER BY
				// servman_usrnam makes the row taken below the alphabetically first owner when
				// several PSP rows match.
				SQLBuilder builder = new SQLBuilder(query);
				builder.addScalar("owner", StandardBasicTypes.STRING);
				Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
				hmWhereCondition.put("nrkontrahentasap", nr_kontrahenta_sap);
				builder.setParameters(hmWhereCondition);
				SQLFinder finder = FinderFactory.getSQLFinder();
				List<Map<String, Object>> db_results = finder.find(builder);
				if (db_results != null && !db_results.isEmpty())
				{
					String owner = (String) (db_results.get(0).get("owner"));
					log.debug("owner: " + owner);
					// The query already excludes null servman_usrnam, so this guard throws the
					// same message as the no-rows case.
					if (owner == null)
					{
						throw new Exception("W przynajmniej jednym wierszu dla MPK, nie znaleziono akceptującego");
					}
					// The prefix check runs before lower-casing, so a value that already carries
					// the prefix is returned unchanged.
					if (! owner.startsWith("exampledomain/"))
					{
						owner = "exampledomain/".concat(owner.toLowerCase());
					}
					log.debug("owner: " + owner);
					return owner;
				}
				throw new Exception("W przynajmniej jednym wierszu dla MPK, nie znaleziono akceptującego");
			}
			else
			{
				// Candidate list for pobierzWlascicielaMpk: creator first, then the requester,
				// with the creator skipped when both are equal so no duplicate is sent. When
				// tworzacy is null the list stays empty even if zapotrzebowanieDla is set, and
				// null is passed instead of the list.
				ArrayList<String> osobyDoPorownania = new ArrayList<String>();
				if (tworzacy != null)
				{
					if (! tworzacy.equals(zapotrzebowanieDla))
					{
						osobyDoPorownania.add(tworzacy);
					}
					osobyDoPorownania.add(zapotrzebowanieDla);
				}
				if (osobyDoPorownania.isEmpty())
				{
					// nie wprowadzono tworzacego:
					return P0039Tools.pobierzWlascicielaMpk(numer, null, "agri_zapot");
				}
				else
				{
					// porownanie z podanymi osobami:
					return P0039Tools.pobierzWlascicielaMpk(numer, osobyDoPorownania, "agri_zapot");
				}
			}
		}
		else if (grupa_dekretacji.equals(ELEMENT_PSP))
		{
			// Reads pyramid_usrnam by default and servman_usrnam for a farmer; both queries
			// lower-case in SQL and skip null owners. With several rows for one el_psp only the
			// first returned is used, and no ORDER BY fixes which one.
			String pobierz_akceptujacego_dla_psp = "select lower(pyramid_usrnam) as owner from pm_cust_psp where pyramid_usrnam is not null and el_psp = :numer";
			if (czy_rolnik_dla_psp)
			{
				pobierz_akceptujacego_dla_psp = "select lower(servman_usrnam) as owner from pm_cust_psp where servman_usrnam is not null and el_psp = :numer";
			}

			SQLBuilder builder = new SQLBuilder(pobierz_akceptujacego_dla_psp);
			builder.addScalar("owner", StandardBasicTypes.STRING);
			Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
			hmWhereCondition.put("numer", numer);
			builder.setParameters(hmWhereCondition);
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> db_results = finder.find(builder);
			if (db_results != null && !db_results.isEmpty())
			{
				String owner = (String) (db_results.get(0).get("owner"));
				log.debug("psp_owner: " + owner);
				if (owner == null)
				{
					throw new Exception("W przynajmniej jednym wierszu dla elementu PSP, nie znaleziono akceptującego");
				}
				if (! owner.startsWith("exampledomain/"))
				{
					owner = "exampledomain/".concat(owner.toLowerCase());
				}
				log.debug("owner: " + owner);
				return owner;
			}
			else
			{
				throw new Exception("W przynajmniej jednym wierszu dla elementu PSP, nie znaleziono akceptującego");
			}

		}
		else if (grupa_dekretacji.equals(ZAPAS))
		{
			// Takes the first superior returned for the creator; an empty list falls through to
			// the final return of the empty string instead of throwing.
			ArrayList<String> przelozony_tworzacego = P0039Tools.pobierzWszystkichPrzelozonych(tworzacy);
			if (! przelozony_tworzacego.isEmpty())
			{
				return przelozony_tworzacego.get(0);
			}
		}
		else if (grupa_dekretacji.equals(ZLECENIE_CO))
		{
			// jesli przy zleceniu jest pisany MPK:
			boolean czy_mpk = true;
			// Existence probe only: any row means the zlecenie's nr_mpk joins an MPK record, and
			// the MPK owner is used; with no row the approver is taken through the zlecenie's
			// element_psp.
			String query = "select 1 as jeden from pm_cust_zlecenia zl join pm_cust_mpk mpk on zl.nr_mpk = mpk.nr_mpk where zl.nr_zlec = :numer";

			SQLBuilder builder = new SQLBuilder(query);
			builder.addScalar("jeden", StandardBasicTypes.STRING);
			Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
			hmWhereCondition.put("numer", numer);
			builder.setParameters(hmWhereCondition);
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> db_results = finder.find(builder);
			if (db_results == null || db_results.isEmpty())
			{
				czy_mpk = false;
			}
			log.debug("czy_mpk: " + czy_mpk);
			if (czy_mpk)
			{
				// pobierz wlasciciela mpk
				String pobierz_akceptujacego_dla_zlecenie = "SELECT userid from UserTable where number IN (select DISTINCT mpk.wlasciciel_id from pm_cust_zlecenia zl join pm_cust_mpk mpk on zl.nr_mpk = mpk.nr_mpk where zl.nr_zlec = :numer)";

				// Maps wlasciciel_id to a UserTable userid; this query has neither lower() nor a
				// null filter, so case is normalised only when the prefix is added.
				SQLBuilder builder1 = new SQLBuilder(pobierz_akceptujacego_dla_zlecenie);
				builder1.addScalar("userid", StandardBasicTypes.STRING);
				Map<String, Object> hmWhereCondition1 = new HashMap<String, Object>();
				hmWhereCondition1.put("numer", numer);
				builder1.setParameters(hmWhereCondition1);
				SQLFinder finder1 = FinderFactory.getSQLFinder();
				List<Map<String, Object>> db_results1 = finder1.find(builder1);
				if (db_results1 != null && !db_results1.isEmpty())
				{
					String mpkOwner = (String) (db_results1.get(0).get("userid"));

					if (! mpkOwner.startsWith("exampledomain/"))
					{
						mpkOwner = "exampledomain/".concat(mpkOwner.toLowerCase());
					}
					log.debug("mpkOwner: " + mpkOwner);
					return mpkOwner;
				}
				else
				{
					throw new Exception("W przynajmniej jednym wierszu dla elementu Zlecenie przy łączeniu z MPK, nie znaleziono akceptującego");
				}
			}
			else
			{
				// pobierz PSP
				String pobierz_akceptujacego_dla_zlecenie = "select psp.pyramid_usrnam as userid from pm_cust_zlecenia zl join pm_cust_psp psp on zl.element_psp = psp.el_psp where psp.pyramid_usrnam is not null and zl.nr_zlec = :numer";

				// Unlike the Element PSP branch, this path always reads pyramid_usrnam and ignores
				// czy_rolnik_dla_psp.
				SQLBuilder builder1 = new SQLBuilder(pobierz_akceptujacego_dla_zlecenie);
				builder1.addScalar("userid", StandardBasicTypes.STRING);
				Map<String, Object> hmWhereCondition1 = new HashMap<String, Object>();
				hmWhereCondition1.put("numer", numer);
				builder1.setParameters(hmWhereCondition1);
				SQLFinder finder1 = FinderFactory.getSQLFinder();
				List<Map<String, Object>> db_results1 = finder1.find(builder1);
				if (db_results1 != null && !db_results1.isEmpty())
				{
					String pspOwner = (String) (db_results1.get(0).get("userid"));

					if (! pspOwner.startsWith("exampledomain/"))
					{
						pspOwner = "exampledomain/".concat(pspOwner.toLowerCase());
					}
					log.debug("pspOwner: " + pspOwner);
					return pspOwner;

				}
				else
				{
					throw new Exception("W przynajmniej jednym wierszu dla elementu Zlecenie przy łączeniu z elementem PSP, nie znaleziono akceptującego");
				}

			}
		}
		// Reached by the Zapas branch when no superior is found and by any group other than the
		// four labels.
		return "";
	}

	/**
	 * Reads every matching type row and adds grupa_dekretacja from getGrupaDekretacji, so each
	 * returned map holds exactly three string keys; a code outside the four known ones gets an
	 * empty grupa_dekretacja, and a null typ_dekretacja in a row throws inside getGrupaDekretacji.
	 */
	public static List<Map<String, String>> pobierzTypyDekretacjiDlaAgri()
	{
		List<Map<String, String>> dc_list = new ArrayList<Map<String, String>>();

		SQLBuilder builder = new SQLBuilder(QUERY_TYP_DEKRETACJI);
		builder.addScalar("typ_dekretacja", StandardBasicTypes.STRING);
		builder.addScalar("oznaczenie", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> db_results = finder.find(builder);
		for (Map<String, Object> i : db_results)
		{
			String typ_dekretacja = (String) i.get("typ_dekretacja");
			String oznaczenie = (String) i.get("oznaczenie");
			String grupa_dekretacja = AgriTools.getGrupaDekretacji(typ_dekretacja);
			Map<String, String> newMap = new HashMap<String, String>();
			newMap.put("typ_dekretacja", typ_dekretacja);
			newMap.put("oznaczenie", oznaczenie);
			newMap.put("grupa_dekretacja", grupa_dekretacja);
			dc_list.add(newMap);
		}
		return dc_list;
	}

	/**
	 * Searches numbers and descriptions for one group within a zaklad, matching wartoscWpisana as
	 * a case-insensitive substring of either column. Nulls become empty strings first, so a null
	 * search text builds the pattern '%%' and matches every row of the zaklad. Each result map
	 * holds numer and oznaczenie.
	 */
	public static List<Map<String, Object>> pobierzNumeryDlaAgri(String grupa_dekretacji, String wartoscWpisana, String zaklad)
	{
		if (grupa_dekretacji == null)
			grupa_dekretacji = "";
		if (wartoscWpisana == null)
			wartoscWpisana = "";
		if (zaklad == null)
			zaklad = "";

		log.debug("wartoscwpisana: " + wartoscWpisana + ", grupa_dekretacji: " + grupa_dekretacji + ", zaklad: " + zaklad);

		// Stays empty when grupa_dekretacji matches none of the four labels, and is still handed
		// to SQLBuilder below.
		String query = "";
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();

		if (grupa_dekretacji.equals(MPK))
		{			
			// The '%' + LOWER(:mpk) + '%' concatenation builds the LIKE pattern on the database
			// side, so the entered text is bound as a parameter rather than joined into the Java
			// string.
			query = "Select distinct mpk.nr_mpk as numer, mpk.nazwa as oznaczenie "
					+ "FROM pm_cust_mpk mpk join  pm_cust_zaklad_dzial_agri dzial "
					+ " on mpk.dzial_gosp = dzial.dzial "
					+ " WHERE (LOWER(mpk.nr_mpk) like '%' + LOWER(:mpk) + '%' "
					+ "or LOWER(mpk.nazwa) like '%' + LOWER(:nazwa) + '%') and dzial.zaklad = :zaklad";

			hmWhereCondition.put("mpk", wartoscWpisana);
			hmWhereCondition.put("nazwa", wartoscWpisana);
			hmWhereCondition.put("zaklad", zaklad);
		}
		else if (grupa_dekretacji.equals(ELEMENT_PSP))
		{
			query = "SELECT distinct p.el_psp as numer, p.oznaczenie as oznaczenie "
					+ "from pm_cust_psp as p join pm_cust_zaklad_dzial_agri d on p.dzial_gosp = d.dzial "
					+ "where d.zaklad = :zaklad and (LOWER(p.el_psp) like '%' + LOWER(:elpsp) + '%' or LOWER(p.oznaczenie) like '%' + LOWER(:oznaczenie) + '%');";

			hmWhereCondition.put("elpsp", wartoscWpisana);
			hmWhereCondition.put("oznaczenie", wartoscWpisana);
			hmWhereCondition.put("zaklad", zaklad);
		}
		else if (grupa_dekretacji.equals(ZAPAS))
		{
			query = "select distinct sklad as numer, opis_skladu as oznaczenie from pm_cust_zaklad_sklad where zaklad = :zaklad and ( lower(sklad) like '%' + lower(:sklad) + '%' or lower(opis_skladu) like '%' + lower(:opissklad) + '%' ) ;";

			hmWhereCondition.put("sklad", wartoscWpisana);
			hmWhereCondition.put("opissklad", wartoscWpisana);
			hmWhereCondition.put("zaklad", zaklad);
		}
		else if (grupa_dekretacji.equals(ZLECENIE_CO))
		{
			query = "SELECT distinct z.nr_zlec as numer, z.opis as oznaczenie from pm_cust_zlecenia as z join pm_cust_zaklad_dzial_agri d on z.dzial_gosp = d.dzial "
					+ "where d.zaklad = :zaklad and (LOWER(z.nr_zlec) like '%' + LOWER(:nrzlec) + '%' or LOWER(z.opis) like '%' + LOWER(:opis) + '%');";
			hmWhereCondition.put("nrzlec", wartoscWpisana);
			hmWhereCondition.put("opis", wartoscWpisana);
			hmWhereCondition.put("zaklad", zaklad);
		}

		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("numer", StandardBasicTypes.STRING);
		builder.addScalar("oznaczenie", StandardBasicTypes.STRING);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();

		return finder.find(builder);
	}

	/**
	 * Returns userid values for users of the named obszar from pm_cust_v_obszary_agri, in username
	 * order; username is fetched only for sorting and de-duplication. DISTINCT applies to the
	 * pair, so one userid seen with two usernames is added twice.
	 */
	public static ArrayList<String> pobierzDysponentowWObszarzeAgri(String obszar)
	{
		ArrayList<String> answer = new ArrayList<String>();
		// pobieram dysponenta z obszaru

		String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary_agri WHERE nazwa_obszaru = :obszar ORDER BY username";

		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("username", StandardBasicTypes.STRING);
		builder.addScalar("userid", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("obszar", obszar);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);

		for (Map<String, Object> map : listOfMaps)
		{
			answer.add((String) map.get("userid"));
		}
		return answer;
	}
	
	/**
	 * Same lookup as pobierzDysponentowWObszarzeAgri, filtered by zaklad_symbol instead of
	 * nazwa_obszaru.
	 */
	public static ArrayList<String> pobierzDysponentowWZakladzieAgri(String zaklad)
	{
		ArrayList<String> answer = new ArrayList<String>();
		
		String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary_agri WHERE zaklad_symbol = :zaklad ORDER BY username";

		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("username", StandardBasicTypes.STRING);
		builder.addScalar("userid", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("zaklad", zaklad);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);

		for (Map<String, Object> map : listOfMaps)
		{
			answer.add((String) map.get("userid"));
		}
		return answer;
	}
	
	
	/**
	 * Same lookup again, filtered by jednostka_symbol; it skips the setQuery call the other two
	 * make with the text already given to the constructor.
	 */
	public static ArrayList<String> pobierzDysponentowWJednostceAgri(String jednostka)
	{
		ArrayList<String> answer = new ArrayList<String>();

		String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary_agri WHERE jednostka_symbol = :jednostka ORDER BY username";
		
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("username", StandardBasicTypes.STRING);
		builder.addScalar("userid", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("jednostka", jednostka);
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> listOfMaps = finder.find(builder);

		for (Map<String, Object> map : listOfMaps)
		{
			answer.add((String) map.get("userid"));
		}
		return answer;
	}
	
	
	
	
	/**
	 * Returns true when at least one fakt row for the given nr_pracownika_sap joins a kontrahent
	 * in grupa_kont 'A550' whose nazwa equals dokonujacy_zakupu_gotowkowego; only existence is
	 * checked. The number is read from the map key nr_pracownika_sap, and a value that is not a
	 * String throws ClassCastException.
	 */
	public static boolean sprawdziCzyRolnik(Map<String, Object> mapa)
	{
		String query = "select 1 as rolnik from pm_idx_agri_fakt f join pm_cust_kontrahent k on k.nr_kontrahenta_sap = f.nr_pracownika_sap and k.nazwa = f.dokonujacy_zakupu_gotowkowego where k.grupa_kont = 'A550' and f.nr_pracownika_sap = :nrpracownikasap";
		
		SQLBuilder builder = new SQLBuilder(query);
		builder.addScalar("rolnik", StandardBasicTypes.STRING);
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();

		String nr_pracownika_sap = (String) mapa.get("nr_pracownika_sap");
		log.debug("nr_pracownika_sap: " + nr_pracownika_sap);
		hmWhereCondition.put("nrpracownikasap", nr_pracownika_sap);
		
		builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> list = finder.find(builder);
		
		// A null result is treated like no rows and gives false.
		if (list != null && list.size() > 0)
		{
			log.debug("return true (rolnik)");
			return true;
		}
		else
		{
			log.debug("return false (nie rolnik)");
			return false;
		}
	}

}
