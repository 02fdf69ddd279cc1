/*
 * Spring MVC handlers under /custom/zapotrzebowania answer lookup requests with small maps or
 * lists that @ResponseBody serializes. The closed-line check passes the requisition number and
 * line to czyLiniaJestZamknieta, which queries pm_idx_ax_zapot through Methods.getDataFromDB. The
 * contractor lookup reads rows from P0039Tools and escapes the name with encje. The purchase-line
 * lookup derives a unit price from pm_cust_zamowienia. The last handler returns a name from
 * P0039Tools for a login and activity. The handlers share no state except the static logger.
 */
package com.valdador.pwfl.servlet.extension.P0039.zapotrzebowania;

import com.talrarex.util.extension.P0039.P0039Tools;
import com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser.Methods;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.StringType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/zapotrzebowania")
public class ZapotrzebowaniaController {
	
	
	public static Logger log = Logger.getLogger(ZapotrzebowaniaController.class);


	@RequestMapping("P0039CheckIfOrderClosed")
	@ResponseBody
	public Map<String, Object> P0039CheckIfOrderClosed(@RequestParam String zapotrzebowanieSap,
			@RequestParam String zapotrzebowanieLinia) {
		
		Map<String, Object> response = new HashMap<String, Object>();
		
		// Both values must be non-null and non-empty; otherwise the response holds only this text
		// and no TRUE/FALSE answer.
		if(zapotrzebowanieSap == null
				|| zapotrzebowanieLinia == null
				|| zapotrzebowanieSap.compareTo("") == 0
				|| zapotrzebowanieLinia.compareTo("") == 0) {
			
			log.debug("message = Brak numeru lub linii zapotrzebowania.");
			response.put("message", "Brak numeru lub linii zapotrzebowania.");
			
		} else {
			
			// The result is sent as the strings "TRUE" or "FALSE" under the same message key that
			// the validation error uses.
			Boolean czyZamknieta = czyLiniaJestZamknieta(zapotrzebowanieSap, zapotrzebowanieLinia);
			
		
			if(czyZamknieta) {
				
				log.debug("message = TRUE");
				response.put("message", "TRUE");
				
			} else {
				
				log.debug("message = FALSE");
				response.put("message", "FALSE");
				
			}
			
		}
		
		return response;
		
	}
	
	
	private Boolean czyLiniaJestZamknieta(String nrZap,
			String nrLinii) {
		
		Boolean answer = false;
		// Matches rows whose status is 'Zamknięta' and whose t1_zmiana_sap is null or empty; the
		// :nrZap and :nrLinii placeholders are bound by the keys of hmWhereCondition below, so
		// those names must stay in step.
		String sQuery = "SELECT DISTINCT processId FROM pm_idx_ax_zapot" +
						" WHERE t1_status_linii='Zamkni\u0119ta' AND (t1_zmiana_sap IS NULL OR t1_zmiana_sap='')" +
						" AND nr_zapotrzebowania_sap = :nrZap AND t1_numer_pozycji = :nrLinii";
		
		int iOffset = 0;
		int iLimit = 0;
		
		// Declares the single result column processId as a string type for the query helper.
		LinkedHashMap<String, AbstractStandardBasicType> hmColumnTypes = new LinkedHashMap<String, AbstractStandardBasicType>();
		hmColumnTypes.put("processId", StringType.INSTANCE);
		
		HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
		hmWhereCondition.put("nrZap", nrZap);
		hmWhereCondition.put("nrLinii", nrLinii);
		
		List<Map<String, String>> list = Methods.getDataFromDB(sQuery, iOffset, iLimit, hmColumnTypes, hmWhereCondition);
		
		// One or more rows means the line is closed; a null or empty list leaves the answer false.
		if(list != null
				&& list.size() > 0) {
			
			answer = true;
			
		}
		
		log.debug("answer = " + answer);
		return answer;
		
	}
	
	@RequestMapping("P0039GetContractorByNumber")
	@ResponseBody
	public Map<String, Object> P0039GetContractorByNumber(@RequestParam String sapNumber) {
			
		List<Map<String, Object>> listOfContractors = P0039Tools.pobierzKontrahentaPoNumerze(sapNumber);
		
		Map<String, Object> response = new HashMap<String, Object>();
		
		if(listOfContractors != null
				&& listOfContractors.size() > 0) {
			
			String nip = null;
			String nazwa = null;
			String miasto = null;
			String kraj = null;
			String kod = null;
			String ulica = null;
			
			// Each pass overwrites the fields, so when several contractors match, the values of
			// the last map are returned.
			for(Map<String, Object> contractor: listOfContractors) {
				
				nip = (String) contractor.get("nip");
				log.debug("nip");
				nazwa = (String) contractor.get("nazwa");
				ulica = (String) contractor.get("ulica");
				miasto = (String) contractor.get("miasto");
				kod = (String) contractor.get("kod_pocztowy");
				kraj = (String) contractor.get("kraj");
				
				
			}
			
			response.put("nip", nip);
			// Only the name is HTML-escaped, and encje calls replace on its argument, so the name
			// must be non-null.
			response.put("nazwa", encje(nazwa));
			response.put("miasto", miasto);
			response.put("kod", kod);
			response.put("ulica", ulica);
			response.put("kraj", kraj);
		
		} else {
			
			// The not-found text uses the key messege, not message, so clients must read that key.
			response.put("messege", "Nie znaleziono dostawcy z numerem " + sapNumber);
			
		}
		
		return response;
		
	}
	
	/**
	 * Ampersands are replaced first so that entities produced by later replacements are not
	 * escaped again, e.g. "A<B" becomes "A&lt;B" rather than "A&amp;lt;B".
	 */
	public String encje(String text){
		
		text = text.replace("&", "&amp;"); //ampersand
		text = text.replace("\"", "&quot;"); //quotation mark (cudzyslów)
		text = text.replace("<", "&lt;"); //less than
		text = text.replace(">", "&gt;"); //greater than
		
		return text;   
	}
	
	@RequestMapping("P0039GetPurchaseLineJson")
	@ResponseBody
	public List<Map<String, String>> P0039GetPurchaseLineJson(@RequestParam String zamowienie,
			@RequestParam String linia,
			@RequestParam String jednostka) {
		
		log.debug("zamowienie = " + zamowienie);
		log.debug("linia = " + linia);
		log.debug("jednostka = " + jednostka);
	    
		List<Map<String, String>> jsonRecords = new ArrayList<Map<String, String>>();
		
		// If the order number or line is missing or empty, an empty list is returned.
		if(zamowienie != null
				&& linia != null
				&& zamowienie.compareTo("") != 0
				&& linia.compareTo("") != 0) {
		
		    String sQuery = "SELECT ilosc, jednostka, wartosc_netto FROM pm_cust_zamowienia WHERE nr_zamowienia=:number AND nr_pozycji=:line";
		    int iOffset = 0;
		    int iLimit = 0;
		    
		    LinkedHashMap<String, AbstractStandardBasicType> hmColumnTypes = new LinkedHashMap<String, AbstractStandardBasicType>();
		    hmColumnTypes.put("ilosc", StringType.INSTANCE);
		    hmColumnTypes.put("jednostka", StringType.INSTANCE);
		    hmColumnTypes.put("wartosc_netto", StringType.INSTANCE);
		    
		    HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
		    hmWhereCondition.put("number", zamowienie);
		    hmWhereCondition.put("line", linia);
		    
		    List<Map<String, String>> list = Methods.getDataFromDB(sQuery, iOffset, iLimit, hmColumnTypes, hmWhereCondition);
		    
		    if (list != null
			    		&& list.size() > 0) {
		    	
		    	// Only the first matching row is used.
		    	Map<String, String> map = list.get(0);
		    	Map<String, String> oneRecord = new HashMap<String, String>();
    		    
    		    String ilosc = map.get("ilosc");
    		    String wartosc = map.get("wartosc_netto");
    		    
    		    oneRecord.put("ilosc", ilosc);
    		    oneRecord.put("jednostka", map.get("jednostka"));
    		    
		    	// Unit price is net value divided by quantity, e.g. wartosc_netto "150" and ilosc
		    	// "3" give 50.0, sent as "50.0". A blank or zero quantity gives 0.0. Both strings
		    	// must otherwise parse as numbers, or Double.valueOf throws.
		    	Double cenaJednostkowa = (ilosc == null || ilosc.trim().equals("") || Double.valueOf(ilosc) == 0)
		    			? 0.0 : Double.valueOf(wartosc) / Double.valueOf(ilosc);
		    	String cena_jednostkowa_sap = String.valueOf(cenaJednostkowa);
		    	
		    	oneRecord.put("cena", cena_jednostkowa_sap);
		    	
		    	jsonRecords.add(oneRecord);
    		    
			}else{
				
				// With no matching row, the requested jednostka is echoed back with quantity and
				// price both "0".
				Map<String, String> oneRecord = new HashMap<String, String>();
				oneRecord.put("ilosc", "0");
				oneRecord.put("jednostka", jednostka);
				oneRecord.put("cena", "0");
				
				jsonRecords.add(oneRecord);
				
			}
	    
		}
		
		JsonStore jsonStore = new JsonStore();
		jsonStore.setRecords(jsonRecords);
		GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
		gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
	
		return jsonRecords;
		
	}
	
	
	@RequestMapping("P0039GetZastepca")
	@ResponseBody
	public Map<String, Object> P0039GetZastepca(@RequestParam String login,
			@RequestParam String activityId) {
		
		Map<String, Object> response = new HashMap<String, Object>();
		
		String zastepca = P0039Tools.PobierzOsobeZastepowanaWZadaniu(login, activityId);
		
		// An empty string from P0039Tools sends the caller's own login back as the message.
		if(zastepca.compareTo("") == 0) {
			
			response.put("message", login);
			
		} else {
			
			response.put("message", zastepca);
			
		}
		
		return response;
		
	}
	

}
