/*
 * Returns the list from AgriTools.pobierzTypyDekretacjiDlaAgri as chooser rows, paged by
 * nStartItem and nLimit. The unpaged size is stored in a static field, which
 * getDataChooserResultSize reads after the result call.
 */
package com.valdador.pwfl.util.extension.agri.zapotrzebowania.dc;

import com.valdador.pwfl.util.extension.agri.AgriTools;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserTypDekretacji {
	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserTypDekretacji.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String wartoscWpisana = mCriteria.get(
				"GetDataChooserContentServlet_parameter_query");
		
		if(wartoscWpisana == null)
			wartoscWpisana = "";
		wartoscWpisana = wartoscWpisana.toUpperCase();
		
		log.debug("wartoscwpisana: " + wartoscWpisana);
		
		List<Map<String,String>> dc_list = AgriTools.pobierzTypyDekretacjiDlaAgri();
		iloscWynikow = dc_list.size();
		
		log.debug("size: " + iloscWynikow);
		// For example, 5 types with nStartItem 0 and nLimit 3 give an end of 3 and rows 0 to 2.
		// With nStartItem 3 the end of 6 is clamped to 5, giving rows 3 and 4.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= dc_list.size())
			nEndItem = dc_list.size();
		return dc_list.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return iloscWynikow;
	}

}
