/*
 * Supplies the choices for the t1_akceptacja field. Most activities get "Akceptuję"/"Odrzucam".
 * Activities containing "_modZwrotSap" get options chosen by the leading code of t1_status_sap.
 * The list is cut to the requested page, and its full size is cached for the size query.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0039DataChooserAkceptacja {

/**
 * This field is static, so it is shared by all instances and threads. The size method reports the
 * count from whichever getDataChooserResult call ran last.
 */
private static int iloscWynikow;
	
	public static Logger log = Logger.getLogger(P0039DataChooserAkceptacja.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String activityId = mCriteria.get("activityId");
		// A missing activityId criterion throws a NullPointerException here.
		if(activityId.indexOf("_akceptacja") >= 0){
			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("t1_akceptacja","Akceptuję");
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put("t1_akceptacja", "Odrzucam");
			results.add(oneResult);
		}
		else if(activityId.indexOf("_modZwrotSap") >= 0){
			// The status prefix picks the options: "01" gives removal only, "02" or "03" gives
			// accept or remove, and "04" gives close. Any other value falls back to accept/reject.
			// A null status throws.
			String statusSap = mCriteria.get("t1_status_sap");		
			if(statusSap.startsWith("01")){
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("t1_akceptacja", "Do usunięcia");
				results.add(oneResult);
			}else if(statusSap.startsWith("02") || statusSap.startsWith("03")){
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("t1_akceptacja", "Do akceptacji");
				results.add(oneResult);
				oneResult = new HashMap<String, String>();
				oneResult.put("t1_akceptacja", "Do usunięcia");
				results.add(oneResult);
			}else if(statusSap.startsWith("04")){
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("t1_akceptacja", "Do zamknięcia");
				results.add(oneResult);
			}else{
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("t1_akceptacja","Akceptuję");
				results.add(oneResult);
				oneResult = new HashMap<String, String>();
				oneResult.put("t1_akceptacja", "Odrzucam");
				results.add(oneResult);
			}
		}
		else
		{
			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("t1_akceptacja", "Akceptuję");
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put("t1_akceptacja", "Odrzucam");
			results.add(oneResult);
		}
		
		
		iloscWynikow = results.size();
		
		// The page end is clipped to the list size. For example, start 1 and limit 10 with 2
		// results give subList(1, 2). A start beyond the size throws IndexOutOfBoundsException.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
		{
			nEndItem = results.size();
		}
		
		return results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
	
		// This returns the cached count, so it is only meaningful after getDataChooserResult has
		// run.
		return iloscWynikow;
	}

}
