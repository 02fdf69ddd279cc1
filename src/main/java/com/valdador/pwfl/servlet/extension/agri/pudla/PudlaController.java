/*
 * Reports whether an agri_pud process exists for a given box type whose box is still open or whose
 * label is being printed. The endpoint passes its four parameters to checkIfBoxOpen, which derives
 * the box type through OpenBox, runs up to two process searches and returns "TRUE", "FALSE" or
 * "NULL" as text. The endpoint then puts that string under the "komunikat" key. If deriving the
 * type fails, an error comment is attached to the calling process and activity, and the search
 * still runs.
 */
package com.valdador.pwfl.servlet.extension.agri.pudla;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.extension.agri.pudla.OpenBox;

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
@RequestMapping("/custom/pudla_agri")
public class PudlaController {
	public static Logger log = Logger.getLogger(PudlaController.class);

	@RequestMapping(value="CheckOpenBox")
	@ResponseBody
	public Map<String, Object> CheckOpenBox(
			@RequestParam String sProcessId, 
			@RequestParam String sActivityId,
			@RequestParam String sJednostka, 
			@RequestParam String sKategoria) {
		// This map stays empty if checkIfBoxOpen throws, so the caller gets a JSON object without
		// "komunikat" rather than an error status.
		Map<String, Object> response = new HashMap<String, Object>();

		try
		{
			String sResult = checkIfBoxOpen(sProcessId, sActivityId, sJednostka, sKategoria);
			response.put("komunikat", sResult);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
		return response;
	}
	
	private static String checkIfBoxOpen(String sProcessId, String sActivityId, String sJednostka, String sKategoria)
	{
	  	/* Sprawdzanie, czy isnieje już rozpocznięty proces z parametrami: */
		String sError = null;
	  	// This stays empty when tworzTypPudla throws, so the searches below then filter on an
	  	// empty box type.
	  	String sTypPudla = "";
		try
		{
			sTypPudla = OpenBox.tworzTypPudla(sJednostka, sKategoria);
		}
		catch(Exception e1)
		{
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e1;
			log.error(e1.getMessage(), e1);
	    } 
		finally
		{
			// The failure is recorded as a comment by "admin" on the given process and activity,
			// stamped with the current time in milliseconds.
			if(sError != null)
			{
				//wstawienie komentarza
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(
						sProcessId , 
						sActivityId , 
						"admin" ,
						sError ,
						lTime);
				CommentDAO.addComment(ctComment);
			}
		}
		
		log.debug("checkIfBoxOpen - START");
	  	// This is returned unchanged when a search throws, because the catch below marks the check
	  	// as done without setting a verdict.
	  	String result = "NULL";
	  	String sProcName = "agri_pud";	  	
	  	HashMap<String, Object> hmSearchIndecies = new HashMap<String, Object>();
	  	hmSearchIndecies.put("status_pudla", "Pudło otwarte");
	  	hmSearchIndecies.put("typ_pudla", sTypPudla);	  	
	  	ArrayList<String> lista = null;
	  	
	  	String sCheckIfExist = "FALSE";
	  	
	  	log.debug(sTypPudla);
		try 
		{
	  		lista = DBManagement.SearchProcess(hmSearchIndecies, sProcName);
	  		log.debug(lista.size());
			// An open box is checked first, and only when none is found does a second search look
			// for a box in the label-printing state, so either state yields "TRUE".
			if(lista.size() == 0)
			{
				HashMap<String, Object> hmSearchIndecies2 = new HashMap<String, Object>();
			  	hmSearchIndecies2.put("status_pudla", "Drukowanie etykiety");
			  	hmSearchIndecies2.put("typ_pudla", sTypPudla);
				lista = DBManagement.SearchProcess(hmSearchIndecies2, sProcName);
			  	log.debug(lista.size());
	  			if(lista.size() == 0)
	  			{
		  			result = "FALSE";
	  			}
	  			else
	  			{
			  		result = "TRUE";
	  			}
	  		}
	  		else
	  		{
		  		result = "TRUE";
	  		}
			sCheckIfExist = "TRUE";
		}
		catch (Exception e) 
		{
			sError = e.getMessage();
			log.debug(sError + " - " + e.getCause());
			sCheckIfExist = "TRUE";
		}
		finally
		{
			if(sCheckIfExist.compareToIgnoreCase("FALSE") == 0)
			{
				result = "FALSE";
			}
		}
		log.debug("checkIfBoxOpen - END");
  		return result;
	}
	
}
