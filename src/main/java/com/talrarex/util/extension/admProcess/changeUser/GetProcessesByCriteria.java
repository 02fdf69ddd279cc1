/*
 * Feeds a data chooser of processes by mapping the plain "name" column onto
 * pm_process_translation.name in the criteria, the sort property and the requested columns. It
 * then queries AssignmentManager.getAllActivitiesByCriteria with the renamed maps. A failure
 * becomes one error row, and the result is paged in memory with the full count stored in size for
 * getDataChooserResultSize.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetProcessesByCriteria implements DataChooser
{
  
  public static Logger log = Logger.getLogger(GetProcessesByCriteria.class);
  /**
   * This field is shared by every instance and holds the count of the latest query, so the size
   * call must follow the result call.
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
    log.trace("************ GetProcessesByCriteria DataChooser ****************");
    
    List<Map<String, String>> results = null;
    try
    {
      // kolumna 'name' jest kwalifikowana nazwa tabeli pm_process_translation
      if (criteria.containsKey("name"))
      {
        // This changes the caller's criteria map, moving the name filter to the qualified key.
        criteria.put("pm_process_translation.name", (String) criteria.get("name").toString());
        criteria.remove("name");
      }

      // The match ignores case, so "NAME" is mapped to the qualified column as well.
      if (!Tools.isNullOrEmpty(orderProperty) && orderProperty.equalsIgnoreCase("name"))
        orderProperty = "pm_process_translation.name";

      // This runs whether or not customKeys has "name"; without that key, the qualified key is
      // added with a null value.
      customKeys.put("pm_process_translation.name", customKeys.get("name"));
      customKeys.remove("name");

      results = AssignmentManager.getAllActivitiesByCriteria(criteria, customKeys, orderProperty, order);

    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      results = new ArrayList<Map<String, String>>();
      Map<String, String> oneRow = new HashMap<String, String>();
      // If the exception came after the renaming, the error row is keyed by
      // pm_process_translation.name rather than by name.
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
