/*
 * Lists the people a request may be raised for, depending on whether the creating login holds the
 * role checked by P0039Tools.sprawdzCzyOsobaPosiadaRole. A role holder gets user rows from the
 * data key UZYTKOWNIK_ZAPOTRZEBOWANIE, with names turned round and filtered by the typed text;
 * anyone else gets only themselves. getDataChooserResultSize repeats the same role check, so its
 * count follows the same branch.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser.Methods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0039DataChooserZapotrzebowanieDla
{

	private static int iloscWynikow;
	
	public static Logger log = Logger.getLogger(P0039DataChooserZapotrzebowanieDla.class);

	public List<Map<String, Object>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, Object>> results_tmp = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		String zapotrzebowujacy = mCriteria.get("tworzacy_zapotrzebowanie_login");
		String zapotrzebowanieDla = mCriteria.get("zapotrzebowanie_dla");
		log.debug("zapotrzebowanie_dla = " + zapotrzebowanieDla);
		String daneZapotrzebowujacy = Tools.GetRealUserName(zapotrzebowujacy);
		String daneWpisane = mCriteria.get("dane");
		String jednostkaWpisana = mCriteria.get("jednostka");
		
		Boolean czyZapotrzebowujacyDlaInnych = P0039Tools.sprawdzCzyOsobaPosiadaRole(zapotrzebowujacy,
				"Animex_zapotrzebowania", "ax_zapot", "zapZapotrzebowujacyDlaInnych");
		log.debug("czyZapotrzebowujacyDlaInnych = " + czyZapotrzebowujacyDlaInnych);
		if(czyZapotrzebowujacyDlaInnych)
		{
			// Writes into the caller's mCustomKeys, so that map still carries this key after the
			// call.
			mCustomKeys.put("key", "UZYTKOWNIK_ZAPOTRZEBOWANIE");
			// Ordering is always ascending and sOrder is not passed on; paging happens in the
			// query, before the name filter below runs on the returned page.
			results_tmp = Methods.getDataFromDB(mCustomKeys, sOrderProperty, "ASC", nLimit, nStartItem, mCriteria);
			
			for(int i = 0; i < results_tmp.size(); i++)
			{
				String dane_tmp = (String)results_tmp.get(i).get("username");
				if(dane_tmp != null)
				{
					// Expects "A B" and builds "B A"; a username with no space has no element [1],
					// and the indexing throws ArrayIndexOutOfBoundsException.
					String imieNazwisko[] = dane_tmp.split(" ");
					String dane = imieNazwisko[1] + " " + imieNazwisko[0];
					// An empty filter returns the fetched page unchanged, with names as stored and
					// not reversed; the test runs at the first row that has a username, and a null
					// filter makes compareTo throw.
					if(zapotrzebowanieDla.compareTo("") == 0)
					{
						results = results_tmp;
						break;
					}
					// Case-insensitive substring match on the reversed name, so the filter "b"
					// matches "B A".
					if(dane.toUpperCase().contains(zapotrzebowanieDla.toUpperCase()))
					{
						Map<String, Object> oneResult = new HashMap<String, Object>();
						
						Map<String, Object> osoba = results_tmp.get(i);
						if(osoba != null)
						{
							String userid = (String)results_tmp.get(i).get("userid");
							if(userid != null)
							{
								oneResult.put("userid", userid);
								oneResult.put("username", dane);
								oneResult.put("number", results_tmp.get(i).get("number"));
								oneResult.put("ouname", results_tmp.get(i).get("ouname"));
								oneResult.put("higherouname", results_tmp.get(i).get("higherouname"));
								results.add(oneResult);
							}
						}
					}
					
				}
			}
		}
		else
		{
			// Without the role, the only choice is the creator, shown by the name from
			// Tools.GetRealUserName.
			Map<String,Object> oneResult = new HashMap<String,Object>();
			oneResult.put("userid", zapotrzebowujacy);
			oneResult.put("username", daneZapotrzebowujacy);
			results.add(oneResult);
		}
		return results;

	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		Boolean czyZapotrzebowujacyDlaInnych = P0039Tools.sprawdzCzyOsobaPosiadaRole(
				mCriteria.get("tworzacy_zapotrzebowanie_login"),
				"Animex_zapotrzebowania", "ax_zapot", "zapZapotrzebowujacyDlaInnych");
		if(czyZapotrzebowujacyDlaInnych)
		{
			mCustomKeys.put("key", "UZYTKOWNIK_ZAPOTRZEBOWANIE");
			// Uses the same key and criteria as the list query, with an empty order property and
			// zero limit and offset, and counts the returned rows.
			List<Map<String, Object>> result = Methods.getDataFromDB(mCustomKeys, "", "ASC", 0, 0, mCriteria);
    		return result.size();
		}
    	// One, matching the single row built in the other branch of getDataChooserResult.
    	return 1;
	}
}
