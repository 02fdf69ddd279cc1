/*
 * Static helpers for validating workflow activity forms. wymogKomentarza and sprawdzKomentarz
 * apply the same rule: they add a global validation error unless a comment newer than the task's
 * activation exists. getValueStr and getValueDbl read a variable from the submitted form and fall
 * back to the process context when the form lacks it. convertFromMapToListOfMaps turns columns
 * stored as ';'-separated strings into a list of row maps. It has check pad shorter columns first
 * and drops rows whose cells are all empty.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.servlet.extension.CommentsController;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ValidatorTools {

    private static Logger log = Logger.getLogger(ValidatorTools.class);

    /**
     * Whitespace counts as content: " " returns false.
     */
    public static boolean isNullOrEmpty(String sTest) {
        return (sTest == null || sTest.length() < 1);
    }
    
    /**
     * Returns true and adds message to verr when a comment is required. A comment timestamp equal
     * to the activation time is not before it, so it satisfies the check.
     */
    public static boolean wymogKomentarza(CustomActivityForm caf,
			 ValidationErrors verr,
			 String message){
		Date activatedTime = CommentsController.getActivatedTaskTime(caf.getActivityId());
		Date commentTime = CommentsController.getCommentTime(caf.getProcessId(),caf.getActivityId());
		log.debug("Activated time: "+activatedTime+" - CommentTime: "+commentTime);
		boolean comment_required=false;
		// A missing activation or comment time is treated as no comment having been made.
		if (activatedTime==null || commentTime==null)
			comment_required = true;
		else if (commentTime.before(activatedTime))
			comment_required=true;		
		if (comment_required){
			verr.addGlobalError(message);
			return true;
		}
		return false;
	}
    
	/**
	 * "" becomes 0.0 and a comma becomes the decimal point, so "12,5" gives 12.5. "1.234,5" turns
	 * into "1.234.5", which fails, is logged and gives 0.0; a null input fails the same way.
	 */
	public static double parseDouble(String in) {
        try {
            if(in.equals(""))
                in = "0.0";
            in = in.replace(",",".");
            return Double.parseDouble(in);
        } catch(Exception ce) {
        	log.error(ce.getMessage(), ce);
            return 0.0e0;
        }
    }

    /**
     * A null form value means the field was not editable on this task, so the process context
     * supplies it. A non-String value in either map makes the cast throw ClassCastException to the
     * caller.
     */
    public static String getValueStr(CustomActivityForm caf, String idx) {
        log.debug("Pobieranie zmiennej o id: "+idx);
        String value = (String)caf.getVariables().get(idx);
        if(value == null) {
            log.debug("Pole bylo nieedytowalne na zadaniu");
            ProcessService ps = ServiceFactory.getProcessService();
            Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
            value = (String)ctx.get(idx);
        }
        log.debug("Zwracana wartosc dla id: "+idx+", wartosc: "+value);
        return value;
    }
    
    /**
     * Unlike parseDouble, a malformed form string throws NumberFormatException to the caller. The
     * context value must be a Double or null, and null is returned as is.
     */
    public static Double getValueDbl(CustomActivityForm caf, String idx) {
        log.debug("Pobieranie zmiennej o id: "+idx);
        String value_str = (String)caf.getVariables().get(idx);
        Double value;
        if(value_str != null) {
            if(value_str.equals("")) {
                value_str = "0.0";
            }
            value = Double.parseDouble(value_str.replace(",", "."));
        } else {
            log.debug("Pole bylo nieedytowalne na zadaniu, pobierane z ctx mapy");
            ProcessService ps = ServiceFactory.getProcessService();
            Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
            value = (Double)ctx.get(idx);
        }
        log.debug("Zwracana wartosc dla id: "+idx+", wartosc: "+value);
        return value;
    }
    
    /**
     * Each colIDs entry names a column whose value is its cells joined by ';'. Example: A="1;2;3"
     * and B="x;y". check pads B to "x;y;", so help=[1,2,3,x,y,""] and counter=6/2=3. The rows are
     * {A=1,B=x}, {A=2,B=y} and {A=3,B=""}, and all are kept. The caller's contextMap is changed in
     * place by check.
     */
    public static List<Map<String, String>> convertFromMapToListOfMaps(CustomActivityForm caf, Map<String, String> contextMap, String[] colIDs) {
        log.debug("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        try {
            // Padding makes help.size() an exact multiple of colIDs.length, so the integer
            // division below loses no cells.
            contextMap = check(caf, contextMap, colIDs);
            List<String> help = new ArrayList<String>();
                int counter = 0;
                for (int i = 0; i < colIDs.length; i++) {
                        String val = contextMap.get(colIDs[i]);
                        if (val == null) {
                                    log.debug(colIDs[i] + " ==  null");
                                    // If getValueStr also returns null, val.toString() throws, the
                                    // catch below logs it, and an empty list is returned.
                                    val = getValueStr(caf, colIDs[i]);
                        }
                        // The -1 limit keeps trailing empty cells, so "x;y;" counts as three
                        // cells; without it the padding from check would be dropped.
                        String[] tab = val.toString().split(";", -1);
                        for (int j = 0; j < tab.length; j++) {
                                    help.add(tab[j]);
                        }
                }

                // help holds the columns one after another, each counter cells long
                counter = (help.size()) / (colIDs.length);
                for (int i = 0; i < counter; i++) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int j = 0; j < colIDs.length; j++) {
                        // Column j starts at counter*j, so with counter 3, B's second cell (j=1,
                        // i=1) is help[4].
                        row.put(colIDs[j], help.get(counter * j + i));
                    }
                    // A row with "" in every column, such as A="1;" and B="2;" at index 1, is left
                    // out.
                    boolean bRecordIsEmpty = true;
                    Iterator < String > rowIter = row.keySet().iterator();
                    while (rowIter.hasNext()) {
                        String key = rowIter.next();
                        String value = row.get(key);
                        if (!value.equals("")) {
                                bRecordIsEmpty = false;
                                break;
                        }
                    }
                    if (!bRecordIsEmpty) {    			
                        results.add(row);
                    }
                }

        } catch(Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        // After an exception, the list holds only the rows added before it, often none.
        return results;
    }
    
    // Pads shorter columns with ';' so that all columns have the same number of cells
    private static Map<String, String> check(CustomActivityForm caf, Map<String, String> contextMap, String[] colIDs) {
        // Runs two passes: the first finds the largest cell count, and the second appends one ';'
        // for each missing cell, writing the value back into contextMap. Example: max 3 and
        // B="x;y" gives "x;y;". A shorter column fetched through getValueStr is stored too, while
        // a full-length one is not.
        log.trace("************************* check(Map<String, Object>, String[]) ********************");
        int max = 0;
        int colIdx = 0;
        try {
            for (colIdx = 0; colIdx < colIDs.length; colIdx++) {
                String val = contextMap.get(colIDs[colIdx]);
                if (val == null) {
                 log.debug(colIDs[colIdx] + " ==  null");
                 val = getValueStr(caf, colIDs[colIdx]);
                }
                String[] tab = val.toString().split(";", -1);
                if (max < tab.length) {
                 max = tab.length;
                }
            }
            int counter = 0;
            for (int idx = 0; idx < colIDs.length; idx++) {
                String val = contextMap.get(colIDs[idx]);
                if (val == null) {
                 log.debug(colIDs[idx] + " ==  null");
                 val = getValueStr(caf, colIDs[idx]);
                }
                String[] tab = val.toString().split(";", -1);
                for (counter = tab.length; counter < max; counter++) {
                 val = val + ";";
                 contextMap.put(colIDs[idx], val);
                }
            }
        } catch(Exception ex) {
            // An exception here leaves contextMap padded only up to the column that failed.
            log.error(ex.getMessage(), ex);
        }
        return contextMap;
    }
    
       
    /**
     * Same rule as wymogKomentarza, with an extra debug line before the check.
     */
    public static boolean sprawdzKomentarz(CustomActivityForm caf,
			 ValidationErrors verr,
			 String message){
		log.debug("sprawdzanie czy zosta\ufffd dodany komentarz");
		Date activatedTime = CommentsController.getActivatedTaskTime(caf.getActivityId());
		Date commentTime = CommentsController.getCommentTime(caf.getProcessId(),caf.getActivityId());
		log.debug("Activated time: "+activatedTime+" - CommentTime: "+commentTime);
		boolean comment_required=false;
		if (activatedTime==null || commentTime==null)
			comment_required = true;
		else if (commentTime.before(activatedTime))
			comment_required=true;		
		if (comment_required){
			verr.addGlobalError(message);
			return true;
		}
		return false;
	}
    
    
}
