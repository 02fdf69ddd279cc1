/*
 * Offers decree types for a data chooser and picks the list according to
 * AgriTools.sprawdziCzyRolnik for the employee number in the criteria. Entries come from
 * AgriTools.pobierzTypyDekretacjiDlaAgri and are copied with their typ_dekretacja, oznaczenie and
 * grupa_dekretacja values. The result is paged, and its size is stored in a static field for
 * getDataChooserResultSize.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import com.valdador.pwfl.util.extension.agri.AgriTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserTypDekretacji
{
	private static Logger log = Logger.getLogger(DataChooserTypDekretacji.class);
	private static int iloscWynikow = 0;
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		if (wartoscWpisana == null)
		{
			wartoscWpisana = "";
		}
		wartoscWpisana = wartoscWpisana.toUpperCase();
		
		List<Map<String, String>> result = new ArrayList<>();
		
		boolean rolnik;
		
		String nr_pracownika_sap = mCriteria.get("nr_pracownika_sap");
		Map<String,Object> mapa = new HashMap<>();
		mapa.put("nr_pracownika_sap", nr_pracownika_sap);
		// The check receives a map holding only nr_pracownika_sap, which is null if that criterion
		// is absent.
		rolnik = AgriTools.sprawdziCzyRolnik(mapa);
		
		log.debug("wartoscwpisana: "+wartoscWpisana+", rolnik: "+rolnik);
		
		List<Map<String, String>> dc_list = AgriTools.pobierzTypyDekretacjiDlaAgri();
		
		if(rolnik) {
			
			// rolnik dostaje tylko pierwszy typ z grupy MPK
			for(Map<String,String> item : dc_list) {
				
				String grupa_dekretacja = item.get("grupa_dekretacja");
				
				if(grupa_dekretacja.equals("MPK")) {
					
					String typ_dekretacja = item.get("typ_dekretacja");
					String oznaczenie = item.get("oznaczenie");
					
					Map<String, String> newMap = new HashMap<>();
					newMap.put("typ_dekretacja", typ_dekretacja);
					newMap.put("oznaczenie", oznaczenie);
					newMap.put("grupa_dekretacja", grupa_dekretacja);
					result.add(newMap);
					// The loop stops at the first MPK entry, so the order of the list decides
					// which entry is offered.
					break;
				}
			
			}
			
		}else {
			
			for(Map<String,String> item : dc_list) {
				
				String grupa_dekretacja = item.get("grupa_dekretacja");
				
				// Otherwise every entry except those in the Zapas group is offered. Each entry
				// needs a non-null grupa_dekretacja.
				if(!grupa_dekretacja.equals("Zapas")) {
					
					String typ_dekretacja = item.get("typ_dekretacja");
					String oznaczenie = item.get("oznaczenie");
					
					Map<String, String> newMap = new HashMap<>();
					newMap.put("typ_dekretacja", typ_dekretacja);
					newMap.put("oznaczenie", oznaczenie);
					newMap.put("grupa_dekretacja", grupa_dekretacja);
					result.add(newMap);
				
				}
			
			}
			
		}
		
        iloscWynikow = result.size();
        
        log.debug("size: "+iloscWynikow);

        // Example: 5 entries with start 0 and limit 10 gives end 10, clipped to 5, so all entries
        // are returned.
        int nEndItem = (nStartItem + nLimit);
        if (nEndItem >= result.size())
        {
            nEndItem = result.size();
        }
          
        return result.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}

}
