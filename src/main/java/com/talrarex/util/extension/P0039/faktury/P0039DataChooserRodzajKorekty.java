/*
 * Serves a paged data chooser of correction types read from the virtual table
 * tab_fakt_rodzaje_korekt. Each value of column kol_rodzaj_korekty that contains the typed
 * rodzaj_korekty text, ignoring case, becomes a one-entry map. The count is stored in a static
 * field read by getDataChooserResultSize.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/***
 * Klasa DATA CHOOSERA
 */
public class P0039DataChooserRodzajKorekty
{

    private static int iloscWynikow;

	public static Logger log = Logger.getLogger(P0039DataChooserRodzajKorekty.class);

    public List<Map<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			 String sOrder,Map<String,String> mCriteria,Map<String, String> mCustomKeys )
	{
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();

		final String TABLEID = "tab_fakt_rodzaje_korekt";
		final String COLID = "kol_rodzaj_korekty";	


		String wartoscWpisana = mCriteria.get("rodzaj_korekty");
		// If the table or column is missing, the list stays empty. The criterion must be non-null
		// whenever records exist, as toLowerCase is called on it; an empty text matches every
		// value.
		if (VTable.exists(TABLEID) && VColumn.exists(TABLEID, COLID))
		{
			ArrayList<Record> alRec = VRecord.getRecords(TABLEID);

			for (int i = 0; i < alRec.size(); i++)
			{
				Record rec = alRec.get(i);
				String rodzaj = (String) rec.getValue(COLID);

				Map<String,String> oneResult = new HashMap<String, String>();
				if (rodzaj.toLowerCase().contains(wartoscWpisana.toLowerCase()))
				{						
					oneResult.put("rodzaj_korekty", rodzaj);
					results.add(oneResult);
				}
			}
		}


		// The end index is clamped to the list size, e.g. 3 matches with start 0 and limit 10
		// return all 3.
		iloscWynikow = results.size();
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}


		return results.subList(nStartItem, nEndItem);
	}



    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}


}
