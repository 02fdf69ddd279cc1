/*
 * Answers a client check on whether a box of a given type is available. It derives the box type
 * from the unit and category parameters, then searches processes of definition "ax_pud" by status
 * and type indexes, and returns "TRUE", "FALSE" or "NULL" under the key "komunikat". If the type
 * cannot be derived, a comment is added to the activity and the search still runs with an empty
 * type.
 */
package com.valdador.pwfl.servlet.extension.P0039.pudla;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.extension.P0039.pudla.P0039OpenBox;
import com.valdador.pwfl.persistence.comments.CommentDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/custom/pudla")
public class PudlaController{
	
	public static Logger log = Logger.getLogger(PudlaController.class);

        
    /**
     * The response map is returned even when the check throws, but it then has no "komunikat"
     * entry.
     */
    @RequestMapping (value = "P0039CheckOpenBox")
    @ResponseBody
    public Map<String, Object> P0039CheckOpenBox (@RequestParam String sProcessId, @RequestParam String sActivityId,
    		@RequestParam String sJednostka, @RequestParam String sKategoria) {
		Map<String, Object> response = new HashMap<>();
		
		try {
			String sResult = checkIfBoxOpen(sProcessId, sActivityId, sJednostka, sKategoria);
			
			response.put("komunikat", sResult);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	
		  return response;
    }
    
    /**
     * Gives "TRUE" as soon as either status search finds a process, "FALSE" when both find
     * nothing, and keeps "NULL" when a search throws.
     */
    private static String checkIfBoxOpen(String sProcessId, String sActivityId, String sJednostka, String sKategoria) {
		String sError = null;
		String sTypPudla = "";
		
		try
		{
			sTypPudla = P0039OpenBox.tworzTypPudla(sJednostka, sKategoria);
	    }
		catch(Exception e)
		{
			// The exception's own text is appended after the fixed message, so the stored comment
			// shows both.
			sError = "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.\n" + e;
	        log.error (e.getMessage(), e);
		}
		finally
		{
			// The comment uses epoch milliseconds as its time and "admin" as its author. Execution
			// then falls through to the search with sTypPudla still "".
			if(sError != null)
			{
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
	        	CommentDAO.addComment(ctComment);
			}
		}
		
		log.debug("checkIfBoxOpen - START");
		String result = "NULL";
		String sProcName = "ax_pud";
		HashMap<String, Object> hmSearchIndecies = new HashMap<String, Object>();
		hmSearchIndecies.put("status_pudla", "Pud\u0142o otwarte");
		hmSearchIndecies.put("typ_pudla", sTypPudla);
		ArrayList<String> lista = null;
	    String sCheckIfExist = "FALSE";
	    log.debug(sTypPudla);
		try
		{
	    	
			lista = DBManagement.SearchProcess(hmSearchIndecies, sProcName);
			log.debug(lista.size());
			// The second status is searched only when the first one finds no process.
			if(lista.size() == 0)
			{
				HashMap<String, Object> hmSearchIndecies2 = new HashMap<String, Object>();
				hmSearchIndecies2.put("status_pudla", "Drukowanie etykiety");
				hmSearchIndecies2.put("typ_pudla", sTypPudla);
				
				lista = DBManagement.SearchProcess(hmSearchIndecies2, sProcName);
				log.debug(lista.size());
				
				if(lista.size() == 0)
					result = "FALSE";
				else 
					result = "TRUE";
			}
			else result = "TRUE";
			sCheckIfExist = "TRUE";
	    }
	    catch(Exception e)
	    {
	    	sError = e.getMessage();
	    	log.debug(sError + " - " + e.getCause());
	    	// Both paths set "TRUE", so the finally block leaves the result of the try or catch
	    	// unchanged.
	    	sCheckIfExist = "TRUE";
	    }
	    finally
	    {
	    	// only reached with "FALSE" when the search ended with an Error
	    	if(sCheckIfExist.compareToIgnoreCase("FALSE") == 0)
				result = "FALSE";
	    }
		
		log.debug("checkIfBoxOpen - END");
		return result;
	}

}
