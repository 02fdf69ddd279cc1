/*
 * Builds the user choices for the zapotrzebowanie_dla field. A requester holding the
 * zapZapotrzebowujacyDlaInnych role gets users from the AGRI_UZYTKOWNIK_ZAPOTRZEBOWANIE source,
 * filtered by the zapotrzebowanie_dla text when it is not empty. Anyone else gets a single row for
 * themselves. The result is paged, and its size is kept statically for getDataChooserResultSize.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser.Methods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserZapotrzebowanieDla {
	private static int iloscWynikow;

	public static Logger log = Logger.getLogger(DataChooserZapotrzebowanieDla.class);
	public List<Map<String, Object>> getDataChooserResult(
			int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		List<Map<String, Object>> results_tmp = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		String zapotrzebowujacy = mCriteria.get("tworzacy_zapotrzebowanie_login");
		String zapotrzebowanieDla = mCriteria.get("zapotrzebowanie_dla");
		
		log.debug("zapotrzebowujacy: " + zapotrzebowujacy + ", zapotrzebowanie_dla = " + zapotrzebowanieDla);
		
		
		String daneZapotrzebowujacy = Tools.GetRealUserName(zapotrzebowujacy);
		
		Boolean czyZapotrzebowujacyDlaInnych =  P0039Tools.sprawdzCzyOsobaPosiadaRole(zapotrzebowujacy, "Agri_zapotrzebowania", "agri_zapot", "zapZapotrzebowujacyDlaInnych");
		log.debug("czyZapotrzebowujacyDlaInnych = " + czyZapotrzebowujacyDlaInnych);
		
		if(czyZapotrzebowujacyDlaInnych) {
			
			// mCustomKeys is changed in place so that getDataFromDB reads this key. The same
			// nStartItem and nLimit passed here are applied again with subList at the end.
			mCustomKeys.put("key", "AGRI_UZYTKOWNIK_ZAPOTRZEBOWANIE");
			results_tmp = Methods.getDataFromDB(mCustomKeys, sOrderProperty, sOrder, nLimit, nStartItem, mCriteria);

			
			for(int i=0; i < results_tmp.size(); i++) {
				String dane_tmp = results_tmp.get(i).get("username").toString();
				// username must hold at least two space-separated words, even when the filter is
				// empty, because the first row is split before that check. The first two words are
				// swapped and any further words dropped, so "A B C" becomes "B A".
				String[] imieNazwisko = dane_tmp.split(" ");
				String dane = imieNazwisko[1]+" "+imieNazwisko[0];
				
				log.debug("dane: " + dane);
				
				// An empty filter takes the whole fetched list unchanged, keeping the original
				// username order, and stops the loop. zapotrzebowanieDla must not be null, since a
				// null value reaches toUpperCase.
				if("".equals(zapotrzebowanieDla)) {
					results = results_tmp;
					break;
				} else if(dane.toUpperCase().contains(zapotrzebowanieDla.toUpperCase())) {
					// A matching row is rebuilt with the swapped name and only these five keys; no
					// other columns from the source are carried over.
					Map<String, Object> oneResult = new HashMap<String, Object>();
					String userid = (String) results_tmp.get(i).get("userid");
					String number = (String) results_tmp.get(i).get("number");
					String ouname = (String) results_tmp.get(i).get("ouname");
					String higherouname = (String) results_tmp.get(i).get("higherouname");
					
					log.debug("userid: " + userid + ", number: " + number + ", ouname: " + ouname);
					
					oneResult.put("userid", userid);
					oneResult.put("username", dane);
					oneResult.put("number", number);
					oneResult.put("ouname", ouname);
					oneResult.put("higherouname", higherouname);
				
					results.add(oneResult);
				}
			}
		} else {
			// Without the role, the only row is the requester, with the name from
			// Tools.GetRealUserName and no number or ouname fields.
			Map<String, Object> oneResult = new HashMap<String, Object>();
			oneResult.put("userid", zapotrzebowujacy);
			oneResult.put("username", daneZapotrzebowujacy);
			
			results.add(oneResult);
		}
		
		iloscWynikow = results.size();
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
