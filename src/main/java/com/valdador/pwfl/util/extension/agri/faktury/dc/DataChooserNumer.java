/*
 * Feeds a data chooser with numbers fetched through AgriTools.pobierzNumeryDlaAgri, filtered by
 * the typed query, the decree group and dzial_gospodarczy from the criteria. It pages the result
 * and keeps the full count in a static field that getDataChooserResultSize reads.
 */
package com.valdador.pwfl.util.extension.agri.faktury.dc;

import com.valdador.pwfl.util.extension.agri.AgriTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserNumer
{
	private static Logger log = Logger.getLogger(DataChooserNumer.class);
	private static int iloscWynikow = 0;
	
	public List<Map<String, Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
			
		// The typed query criterion must be present, and it is upper-cased before the lookup.
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		String typ_dekretacji = mCriteria.get("t2_typ_dekretacji");
		String grupa_dekretacji = mCriteria.get("t2_grupa_dekretacji");
		String zaklad = mCriteria.get("dzial_gospodarczy");
		
		List<Map<String, Object>> db_results = new ArrayList<>();
		
		// For the Zapas group no lookup is made and the chooser stays empty. The group criterion
		// must be non-null.
		if(!grupa_dekretacji.equals("Zapas")) {
			db_results = AgriTools.pobierzNumeryDlaAgri(grupa_dekretacji,wartoscWpisana,zaklad);
		}
		
        iloscWynikow = db_results.size();
        
        log.debug("size: "+iloscWynikow);

        // Example: 12 numbers with start 10 and limit 10 gives end 20, clipped to 12, so two
        // numbers are returned.
        int nEndItem = (nStartItem + nLimit);
        if (nEndItem >= db_results.size())
        {
            nEndItem = db_results.size();
        }
          
        return db_results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}

}
