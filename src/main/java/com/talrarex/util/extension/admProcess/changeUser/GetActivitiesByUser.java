/*
 * Supplies a page of activities to a data chooser by passing criteria, customKeys and ordering to
 * AssignmentManager.getAllActivitiesByUser. On failure it substitutes one row whose keys are the
 * criteria keys, each holding an error text; if criteria is empty, that row is empty. The page is
 * cut from the whole list in memory, and the total count is kept in the static size for
 * getDataChooserResultSize.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetActivitiesByUser implements DataChooser
{
  public static Logger log = Logger.getLogger(GetActivitiesByUser.class);
  /**
   * This field is shared across instances and overwritten by each result call, so it reports the
   * size of the latest query, whichever instance ran it.
   */
  private static int size;

  @Override
  public List<Map<String, String>> getDataChooserResult(int startItem,
                                                        int limit,
                                                        String orderProperty,
                                                        String order,
                                                        Map<String, String> criteria,
                                                        Map<String, String> customKeys)
  {
    log.trace("************ GetActivitiesByUser Data Chooser ****************");
    List<Map<String, String>> results = new ArrayList<Map<String, String>>();
    try
    {
      results = AssignmentManager.getAllActivitiesByUser(criteria, customKeys, orderProperty, order);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      results = new ArrayList<Map<String, String>>();
      Map<String, String> oneRow = new HashMap<String, String>();
      for (Map.Entry<String, String> singleCrit : criteria.entrySet())
      {
        oneRow.put(singleCrit.getKey(), "Błąd pobierania danych.");
      }
      results.add(oneRow);
    }
    
    //////////  PAGING system ///////////////
    
    size = results.size();
    
    int nEndItem = (startItem + limit);
    int nStartItem = startItem;
    
    if (nEndItem > results.size())
      nEndItem = results.size();
    // A start beyond the clamped end falls back to the first rows instead of returning an empty
    // slice; for example, 3 rows with startItem 20 and limit 10 yield rows 0 to 2.
    if (nStartItem > nEndItem)
      nStartItem = 0;
    
    //wycinek odpowiedniej liczby wierszy zaleznych od parametru 'limit' 
    List<Map<String, String>> r = results.subList(nStartItem, nEndItem);
    
    /////////////////////////////////
    
    
    return r;
  }

  @Override
  public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys)
  {
    return size;
  }

}
