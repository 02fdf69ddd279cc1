/*
 * Serves a fixed two-entry currency list, PLN then EUR, to a paged data chooser. The rows never
 * depend on the criteria, and the list size is left in a static field for
 * getDataChooserResultSize.
 */
package com.talrarex.util.extension.P0039.zapotrzebowania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0039DataChooserWaluta
{
	/**
	 * Static, so every instance shares it; it holds the size from the latest getDataChooserResult
	 * call and is 0 before any call.
	 */
	private static int iloscWynikow;
	
	public static Logger log = Logger.getLogger(P0039DataChooserWaluta.class);
	
    public List<Map<String,String>> getDataChooserResult(
    		int nStartItem,
    		int nLimit,
    		String sOrderProperty, 
    		String sOrder, 
    		Map<String, String> mCriteria,
    		Map<String, String> mCustomKeys)
    {
    	List<Map<String,String>> results = new ArrayList<Map<String,String>>();
    	String waluta = mCriteria.get("waluta");
    	Map<String,String> oneResult = new HashMap<String,String>();
    	
    	oneResult.put("waluta", "PLN");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("waluta", "EUR");
    	results.add(oneResult);
    	iloscWynikow = results.size();
    	// Clamps the page end to the list size: start 1 with limit 10 gives end 11, cut to 2, so
    	// subList(1, 2) returns only EUR; a start above 2 makes subList throw.
    	int nEndItem = nStartItem+nLimit;
    	if (nEndItem>=results.size())
    		nEndItem = results.size();
    	return results.subList(nStartItem, nEndItem);
    	
    }
    
    public int getDataChooserResultSize(
    		Map<String, String> mCriteria,
    		Map<String, String> mCustomKeys)
    {
    	return iloscWynikow;
    }
}
