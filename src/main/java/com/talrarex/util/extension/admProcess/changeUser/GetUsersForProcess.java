/*
 * Lists user resources for a data chooser by handing startItem, limit and the search text from the
 * criteria key newresourceid to UserManager.getResources. It then copies the returned rows into
 * the result list. No slicing is done here, and the count comes from UserManager.getResourcesSize,
 * not from the rows returned by this class.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetUsersForProcess implements DataChooser {
    public static Logger log = Logger.getLogger(GetUsersForProcess.class);


    @Override
    public List<Map<String, String>> getDataChooserResult( int startItem,
                                                           int limit,
                                                           String orderProperty,
                                                           String order,
                                                           Map<String, String> criteria,
                                                           Map<String, String> customKeys ) {
	log.trace("************ GetUsersForProcess Data Chooser ****************");
	
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	
	    String sSearchCriteriaValue;
	    
	    try { 
			// If the key is absent, the null search value is passed on as it is.
			sSearchCriteriaValue = (String) criteria.get("newresourceid");

			// startItem and limit go straight through, so this list is already the requested page.
			ArrayList<HashMap<String, String>> out = UserManager.getResources( startItem, 
																			   limit, 
																			   sSearchCriteriaValue );

			Iterator<HashMap<String, String>> it = out.iterator();
			
			while ( it.hasNext() ) {
				Map<String, String> result = (HashMap<String, String>) it.next();
				results.add( result );
			}
	    } 
	    catch (Exception e)
	    {
	    	log.error(e.getMessage(), e);
	        results = new ArrayList<Map<String, String>>();
	        Map<String, String> oneRow = new HashMap<String, String>();
	        // The error row carries only realname, so the message appears in that column.
	        oneRow.put("realname", "Błąd pobierania danych.");
	        results.add(oneRow);	        
	    } 
	      
	    return results;
    }


      @Override
      public int getDataChooserResultSize( Map<String, String> criteria,
                                         Map<String, String> customKeys ) {
		
		// The count is taken from UserManager, independent of the criteria and customKeys given
		// here.
		return UserManager.getResourcesSize();
    }

}
