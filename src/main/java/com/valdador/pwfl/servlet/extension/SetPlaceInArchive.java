/*
 * Splits an archive place code into six parts and returns them as AJAX XML items so a page can
 * fill six form fields. doPost reads "param", a hyphen-separated code, and "dest", six
 * semicolon-separated field names, and pairs the two by position. GET requests write nothing.
 */
package com.valdador.pwfl.servlet.extension;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class SetPlaceInArchive extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;
	
	public static Logger log = Logger.getLogger(SetPlaceInArchive.class);

	public SetPlaceInArchive()
	{
		super();
	}

	public void destroy()
	{
		super.destroy();
	}

	public void init() throws ServletException
	{
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
	        PrintWriter printWriter = null;
	        
	        AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
	        
	        //Kod miejsca w archiwum
	        String sPlaceCode = request.getParameter("param");
	        log.debug("Kod miejsca w archiwum: "+sPlaceCode);
	        
	        //Nazwy pól docelowych
	        String sDestValue = request.getParameter("dest");
	        log.debug("Pola docelowe: "+sDestValue);
	        // "dest" needs at least six semicolon-separated names; fewer throws
	        // ArrayIndexOutOfBoundsException, which is logged and leaves the response body empty.
	        String sDestination1 = sDestValue.split(";")[0];//Bieżąca szafa
	        String sDestination2 = sDestValue.split(";")[1];//Bieżąca półka
	        String sDestination3 = sDestValue.split(";")[2];//Bieżący pojemnik
	        String sDestination4 = sDestValue.split(";")[3];//Bieżący numer
	        String sDestination5 = sDestValue.split(";")[4];//Numer katalogowy
	        String sDestination6 = sDestValue.split(";")[5];//Miejsce w archiwum
	        
	        // Limit -1 keeps trailing empty segments, so a code ending in a hyphen still yields
	        // six parts with an empty last one; fewer than six parts throws, and parts after the
	        // sixth are ignored.
	        String [] sPlaceCodeValue = sPlaceCode.split( "-",-1);
	        ajaxXmlBuilder.addItem( sDestination1, sPlaceCodeValue[0] );
	        ajaxXmlBuilder.addItem( sDestination2, sPlaceCodeValue[1] );
	        ajaxXmlBuilder.addItem( sDestination3, sPlaceCodeValue[2] );
	        ajaxXmlBuilder.addItem( sDestination4, sPlaceCodeValue[3] );
	        ajaxXmlBuilder.addItem( sDestination5, sPlaceCodeValue[4] );
	        ajaxXmlBuilder.addItem( sDestination6, sPlaceCodeValue[5] );
	        
	        // Content type is set before getWriter so the XML goes out as text/xml.
	        response.setContentType("text/xml");
	        
	        printWriter = response.getWriter();
	        
	        String sAjaxResponse = ajaxXmlBuilder.toString();
	        
	        printWriter.print( sAjaxResponse );
		}
		catch(Exception e)
		{
			// Any failure, including a missing "param" or "dest", is only logged; the client gets
			// no XML.
			log.error(e.getMessage(), e);
		}
	}
}
