/*
 * Serves a data chooser: it fetches rows through Methods.getDataFromDB and cuts the requested page
 * out of them in memory, or counts every row a size query returns.
 */
package com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetData {

	public static Logger log = Logger.getLogger(GetData.class);
	
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			   Map<String, String> mCriteria, Map<String,String> mCustomKeys)
	{
		log.debug("getDataChooserResult - start");
		// A key_limit entry overrides the caller's page size; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		String sKeyLimit = mCustomKeys.get("key_limit");
		if(sKeyLimit != null)
		{
			log.debug("sKeyLimit: " + sKeyLimit);
			nLimit = Integer.valueOf(sKeyLimit);
		}
		List<Map<String,Object>> results = Methods.getDataFromDB(mCustomKeys, sOrderProperty, sOrder, 
							                                         nLimit, nStartItem, mCriteria);
		log.debug("getDataChooserResult - end");
		// With key_limitandoffset the stored query already paged the rows, so slicing starts at 0.
		// Example without it: start 20, limit 10 and 25 rows give subList(20, 25); with 15 rows
		// the end clamps to 15 and the start resets to 0, giving rows 0 to 14.
		int startItem = mCustomKeys.get("key_limitandoffset") != null ? 0 : nStartItem;
		int nEndItem = startItem + nLimit;
		if(nEndItem > results.size())
		{
			nEndItem = results.size();
		}
		if(startItem > nEndItem)
		{
			startItem = 0;
		}
		return results.subList(startItem, nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String,String> mCustomKeys) 
	{
		log.debug("getDataChooserResultSize - start");
		List<Map<String,Object>> result = null;
		String sKeySize = mCustomKeys.get("key_size");
		if(sKeySize != null)
		{
			log.debug(sKeySize);
			// Writes into the caller's map, so the key_size query replaces key for this call and
			// for any later use of the same map.
			mCustomKeys.put("key", sKeySize);
		}
		result = Methods.getDataFromDB(mCustomKeys, "", "ASC", 0, 
				                       0, mCriteria);
		log.debug("getDataChooserResultSize - end");
		return result.size();
	}

	

}
