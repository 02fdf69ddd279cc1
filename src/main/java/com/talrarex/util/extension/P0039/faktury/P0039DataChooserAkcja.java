/*
 * Supplies a fixed list of action options to a data chooser, picked by whether the "activityId"
 * criterion contains "akceptRozb", and returns the slice the paging arguments ask for. The list
 * size is kept for the later size query.
 */
package com.talrarex.util.extension.P0039.faktury;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0039DataChooserAkcja{
    /**
     * Static, so shared by every instance; getDataChooserResultSize reports the count from the
     * most recent getDataChooserResult call.
     */
    private static int iloscWynikow;
    private static Logger log = Logger.getLogger(P0039DataChooserAkcja.class);
    
    public P0039DataChooserAkcja(){
    }
    
    public List<Map<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys){
        List<Map<String,String>> results = new ArrayList<Map<String, String>>();		// obiekt zawierajacy wyniki wyszukiwania
        String activityId = mCriteria.get("activityId");
        // "activityId" must be present in the criteria, or contains throws NullPointerException.
        if(activityId.contains("akceptRozb")) {
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("akcja", "Akceptuję");
            results.add(oneResult);
            oneResult = new HashMap<String, String>();
            oneResult.put("akcja", "Obciąż pracownika");
            results.add(oneResult);
            oneResult = new HashMap<String, String>();
            oneResult.put("akcja", "Do modyfikacji");
            results.add(oneResult);
        } else {
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("akcja", "Potwierdzam");
            results.add(oneResult);
            oneResult = new HashMap<String, String>();
            oneResult.put("akcja", "Odrzucam");
            results.add(oneResult);
        }
        
        iloscWynikow = results.size();
        // The end is clamped to the list size, e.g. start 1 and limit 5 with two options gives end
        // 2 and one item; a start past the size makes subList throw.
        int nEndItem = nStartItem + nLimit;
        if (nEndItem >= results.size()){
           nEndItem = results.size();
        }
        return results.subList(nStartItem, nEndItem);
    }
    
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys){
        return iloscWynikow;
    }
}
