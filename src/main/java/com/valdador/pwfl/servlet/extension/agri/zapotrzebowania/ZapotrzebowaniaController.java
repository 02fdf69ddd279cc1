/*
 * Serves agri demand screens with four JSON lookups: whether a demand line is closed, a
 * contractor's details by SAP number, the quantity and unit price of a purchase order line, and
 * the person a user stands in for in an activity. Each endpoint either queries the database
 * through SQLBuilder and an SQLFinder from FinderFactory or delegates to P0039Tools. It then
 * shapes the rows into a map or list returned as the response body. The endpoints share no state
 * beyond the static logger.
 */
package com.valdador.pwfl.servlet.extension.agri.zapotrzebowania;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/zapotrzebowania_agri")
public class ZapotrzebowaniaController {
	private static Logger log = Logger.getLogger(ZapotrzebowaniaController.class);
	

	@RequestMapping(value="CheckIfOrderClosed")
	@ResponseBody
	public Map<String, Object> CheckIfOrderClosed(@RequestParam String zapotrzebowanieSap, @RequestParam String zapotrzebowanieLinia){
		Map<String, Object> response = new HashMap<String, Object>();
		// A blank or missing number skips the query, and the message then carries a Polish
		// explanation instead of "TRUE" or "FALSE".
		if(zapotrzebowanieSap != null && zapotrzebowanieLinia != null 
				&& zapotrzebowanieSap.compareTo("") != 0 && zapotrzebowanieLinia.compareTo("") != 0){
			boolean czyZamknieta = czyLiniaJestZamknieta(zapotrzebowanieSap, zapotrzebowanieLinia);
			if(czyZamknieta){
				response.put("message", "TRUE");
			}       
			else{
				response.put("message", "FALSE");
			}        
		}else{
			response.put("message", "Brak numeru lub linii zapotrzebowania.");
		}
		log.debug("message: " + response.get("message"));
		return response;
	}	
	
	private static boolean czyLiniaJestZamknieta(String nrZap, String nrLinii) {
    	Boolean answer = false;
        // A line counts as closed only when its status is 'Zamknięta' and t1_zmiana_sap is null or
        // empty. The order number and position are bound as named parameters, not concatenated.
        String sQuery = "SELECT DISTINCT processId FROM pm_idx_agri_zapot WHERE t1_status_linii='Zamknięta' AND (t1_zmiana_sap IS NULL OR t1_zmiana_sap='') "
        		+ "AND nr_zapotrzebowania_sap = :nrZap AND t1_numer_pozycji = :nrLinii";
		
    	SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("processId", StandardBasicTypes.STRING);
        Map<String, Object> hmWhereCondition = new HashMap<> ();
        hmWhereCondition.put("nrZap", nrZap);
        hmWhereCondition.put("nrLinii", nrLinii);
        builder.setParameters(hmWhereCondition);
        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> list = finder.find(builder);
        // Any matching process row makes the answer true, whatever the count.
        if(list != null && list.size() > 0){
        	answer = true;
        }
        log.debug("answer = " + answer);
        return answer;
	}

	@RequestMapping(value="GetContractorByNumber")
	@ResponseBody
	public Map<String, Object> GetContractorByNumber(@RequestParam String sapNumber){
		List<Map<String, Object>> listOfContractors = P0039Tools.pobierzKontrahentaPoNumerze(sapNumber);
		Map<String, Object> response = new HashMap<String, Object>();
		if(listOfContractors != null && listOfContractors.size() > 0){
			String nip = null;
			String nazwa = null;
			String miasto = null;
			String kraj = null;
			String kod = null;
			String ulica = null;
      
      // Each pass overwrites the previous values, so when several contractors match, the response
      // carries the fields of the last one in the list.
      for (Map<String, Object> contractor : listOfContractors) {
        nip = (String) contractor.get("nip");
        log.debug("nip");
        nazwa = (String) contractor.get("nazwa");
        ulica = (String) contractor.get("ulica");
        miasto = (String) contractor.get("miasto");
        kod = (String) contractor.get("kod_pocztowy");
        kraj = (String) contractor.get("kraj");
      }
			
			response.put("nip", nip);
			// Only the name is entity-escaped; the other fields go out as read.
			response.put("nazwa", encje(nazwa));
			response.put("miasto", miasto);
			response.put("kod", kod);
			response.put("ulica", ulica);
			response.put("kraj", kraj);
		}
		else{
			// The key "messege" is spelled as it stands here, so a client must read that exact key
			// for the not-found text.
			response.put("messege", "Nie znaleziono dostawcy z numerem " + sapNumber);
		}
		return response;	
	}
	
	/**
	 * & is replaced first so that the entities added by the later replacements are not escaped a
	 * second time; for example, Tom & "Co" becomes Tom &amp; &quot;Co&quot;.
	 */
	private static String encje(String text){
		text = text.replace("&", "&amp;");
		text = text.replace("\"", "&quot;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		return text;
	}


	
	@RequestMapping(value="GetPurchaseLineJson")
	@ResponseBody
	public List<Map<String, String>> GetPurchaseLineJson (@RequestParam String zamowienie, @RequestParam String linia, @RequestParam String jednostka)
	{
		log.debug("zamowienie = " + zamowienie + ", linia = " + linia + ",jednostka = " + jednostka);
		
		List<Map<String, String>> jsonRecords = new ArrayList<Map<String, String>>();    

		// A blank order or line number returns an empty list without querying.
		if (zamowienie != null && linia != null && zamowienie.compareTo("") != 0 && linia.compareTo("") != 0) {
			String query = "SELECT ilosc, jednostka, wartosc_netto FROM pm_cust_zamowienia WHERE nr_zamowienia=:number AND nr_pozycji = :line";
			SQLBuilder builder = new SQLBuilder(query);
			builder.addScalar("ilosc", StandardBasicTypes.STRING);
			builder.addScalar("jednostka", StandardBasicTypes.STRING);
			builder.addScalar("wartosc_netto", StandardBasicTypes.STRING);
			Map<String, Object> hmWhereCondition = new HashMap<>();
			hmWhereCondition.put("number", zamowienie);
			hmWhereCondition.put("line", linia);
			builder.setParameters(hmWhereCondition);
			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String, Object>> list = finder.find(builder);        

			if(list != null && list.size() > 0)
			{
				Map<String, String> oneRecord = new HashMap<String, String>();
				// Only the first row is used if the order line matches several.
				Map<String, Object> map = list.get(0);
				String ilosc = (String) map.get("ilosc");
				oneRecord.put("ilosc", ilosc);
				oneRecord.put("jednostka", (String) map.get("jednostka"));

				String wartosc = (String) map.get("wartosc_netto");
				if(wartosc == null || wartosc.equals(""))
					wartosc = "0.0";
				// Unit price is net value divided by quantity; for example, value 150 and quantity
				// 3 give "50.0". A blank or zero quantity yields 0.0 instead of dividing by zero,
				// and a blank value counts as "0.0".
				Double cenaJednostkowa = (ilosc == null || ilosc.trim().equals("") || Double.valueOf(ilosc) == 0)
						? 0.0 : Double.valueOf(wartosc)/Double.valueOf(ilosc);
				String cena_jednostkowa_sap = String.valueOf(cenaJednostkowa);	        	

				oneRecord.put("cena", cena_jednostkowa_sap);
				jsonRecords.add(oneRecord);	            
			}
			else
			{
				// With no matching order line, a single placeholder record echoes the caller's
				// unit with zero quantity and price, so the client still gets one row.
				Map<String, String> oneRecord = new HashMap<String, String>();
				oneRecord.put("ilosc", "0");
				oneRecord.put("jednostka", jednostka);
				oneRecord.put("cena", "0");
				jsonRecords.add(oneRecord);
			}
		}

		JsonStore jsonStore = new JsonStore();
		jsonStore.setRecords(jsonRecords);

		return jsonRecords; 
	}

	@RequestMapping(value="GetZastepca")
	@ResponseBody
	public Map<String, Object> GetZastepca(@RequestParam String login, @RequestParam String activityId) {
		Map<String, Object> response = new HashMap<String, Object>();
		String zastepca = P0039Tools.PobierzOsobeZastepowanaWZadaniu(login, activityId);
		// An empty result means no substitution applies, and the user's own login is returned.
		if(zastepca.compareTo("") == 0)
		{
			response.put("message", login);
		}
		else
		{
			response.put("message", zastepca);
		}
		return response;	
	}

}
