/*
 * Copies comments between a workflow process and an invoice note held in the database. Process
 * comments are read newest first and rendered as a bracketed date, time and login header followed
 * by the text. sendCommentsToSAP joins those blocks. getCommentsFromSAP reads the invoice note and
 * checkIfAddNewComment compares its newest entry with the process comments; when no duplicate is
 * found, addSAPCommentToProcess stores that entry. Every parsing step relies on the header layout,
 * cutting logins, dates and texts out by character position or by a regular expression.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class SAPComments 
{
	public static Logger log = Logger.getLogger(SAPComments.class);
	
	/**
	 * Each block already ends in CRLF, so blocks are joined without a separator; the result is
	 * empty when the process has no comments.
	 */
	public  static String sendCommentsToSAP( String sProcessId )
	{
		ArrayList<String> list = getCommentsFromProcess( sProcessId );
		Iterator<String> iter = list.iterator();
		String comment = "";
		StringBuffer sb = new StringBuffer();
		while( iter.hasNext() )
		{
			sb.append( iter.next() );
		}
		comment = sb.toString();
		return comment;	
	}
	
	
	/**
	 * Reads the note for the invoice number and fiscal year, then lets the duplicate check decide
	 * whether its newest entry is added under the given activity; results show only in the log and
	 * the comment table.
	 */
	public  static void getCommentsFromSAP( String sProcessId,  String sActivityId, String sNrFakturySAP, String sRokFiskalnySAP )
	{
		String sSAPComments = getSAPComments( sNrFakturySAP, sRokFiskalnySAP );
		checkIfAddNewComment( sProcessId, sActivityId, sSAPComments, sNrFakturySAP );
	}
	
	
	/**
	 * Each block has the shape [YYYY-MM-DD][HH:MM][LOGIN] CRLF text CRLF, so the login starts at
	 * character 20, which the parsing methods depend on.
	 */
	private static ArrayList<String> getCommentsFromProcess( String sProcessId )
	{
		ArrayList<String> lResult = new ArrayList<String>();
		
		String sQuery;
		SQLBuilder builder;
		
		Map<String, Object> hmWhereCondition;
		
		SQLFinder finder;
		List<Map<String, Object>> listOfMaps;
		
		Map<String, Object> mapOfData;
		
		String sMonth;
		String sDay;
		String sYear;
		String sHour;
		String sMinute;
		String sUser;
		String sComment;
		String sTimestamp;
		Calendar date;
		
		// Newest first, so element 0 is the latest comment that checkIfAddNewComment compares
		// against.
		sQuery = "select userid, activity_comment, timestamp from pm_activitycomments where processid = :processId order by timestamp desc";
		builder = new SQLBuilder( sQuery );
		builder.setQuery( sQuery );
		builder.addScalar( "userid", StandardBasicTypes.STRING );
	    builder.addScalar( "activity_comment", StandardBasicTypes.STRING );
	    builder.addScalar( "timestamp", StandardBasicTypes.STRING );
	    hmWhereCondition = new HashMap<String, Object>();
	   	hmWhereCondition.put( "processId", sProcessId );
	    builder.setParameters( hmWhereCondition );
	   	finder = FinderFactory.getSQLFinder();
	   	listOfMaps = finder.find( builder );
		
		try {
		   log.debug( "Znaleziono "+listOfMaps.size()+" komentarzy" );
		   if( listOfMaps.size() != 0 )
		   {
			   for ( int i = 0; i < listOfMaps.size(); i++) {
			       StringBuffer message = new StringBuffer();
	
			       mapOfData = listOfMaps.get( i );
			       sUser = (String) mapOfData.get( "userid" );
			       sComment = (String) mapOfData.get( "activity_comment" );
			       // The timestamp column holds epoch milliseconds as text; a non-numeric value
			       // throws, and the catch ends the loop with only the blocks built so far.
			       sTimestamp = (String) mapOfData.get( "timestamp" );
			       //konwersja z timestamp (milisec) to gregoriandate
			       Date data = new Date(  Long.valueOf( sTimestamp ) );
			       date = Calendar.getInstance();
				   date.setTime( data );
				   // Calendar months start at zero, so January is 0 and is written as 01.
				   sMonth = String.format("%02d", Integer.valueOf( date.get(Calendar.MONTH) )+1 );
				   sDay = String.format("%02d", date.get(Calendar.DAY_OF_MONTH));
				   sYear = String.valueOf( date.get(Calendar.YEAR) );
				   sHour = String.format("%02d", date.get(Calendar.HOUR_OF_DAY) );
				   sMinute = String.format("%02d", date.get(Calendar.MINUTE) );
				   	
				   //format daty timestamp [YYYY-MM-DD][HH:MM][LOGIN]
				   
				   message.append("[");
				   message.append( sYear );
				   message.append("-");
				   message.append( sMonth );
				   message.append("-");
				   message.append( sDay );
				   message.append("][");
				   message.append( sHour );
				   message.append(":");
				   message.append( sMinute );
				   message.append("][");
				   // Drops the domain prefix and upper-cases the login so it fits the header
				   // pattern in getLastComment; addSAPCommentToProcess restores the prefix when
				   // storing.
				   sUser = sUser.replace("corpdomain/", "");
				   sUser = sUser.toUpperCase();
				   message.append( sUser );
				   message.append("]\r\n");
				   // Line breaks inside the text become spaces, so only the header and the closing
				   // CRLF break a block.
				   sComment = sComment.replace( "\r", " " );
				   sComment = sComment.replace( "\n", " " );
				   message.append( sComment );
				   message.append("\r\n");
				   String comment = message.toString();
				   comment = comment.replace( "<BR>", "" );
				   lResult.add( comment );
			   }
		   }
		   else
		   {
			   log.debug( "Brak komentarzy dla procesu "+sProcessId );
		   }
		} catch (Exception e) {
		   log.error(e.getMessage(), e);
		}
		//zwraca tablice stringow zawierajaca komentrze
		return lResult;
	}
	
	
	/**
	 * If the newest note text, ignoring spaces, equals the newest process comment, it is added
	 * only when the date, time or login header differs; otherwise getDateAndTimeFromComments
	 * searches all process comments first. An empty note adds nothing.
	 */
	private static boolean checkIfAddNewComment( String sProcessId, String sActivityId, String sSAPComments, String sNrFakturySAP )
	{
		boolean check = true;
		
		ArrayList<String> procCom = getCommentsFromProcess( sProcessId );
		//jesli odnaleziono komentarze z SAP
		if( sSAPComments != null && sSAPComments.length() > 0 )
		{
			String sLastSAPComment = getLastComment( sSAPComments );
			// Removing spaces keeps spacing differences from counting as new text; trim then drops
			// the CRLF around it.
			String sLastSAPCommentTemp = sLastSAPComment.replaceAll( " ", "" );
			sLastSAPCommentTemp = sLastSAPCommentTemp.trim();
			log.debug( sLastSAPCommentTemp );
			
			// With no process comments the compared text is empty, and the isEmpty test below
			// stops that from matching.
			String sLastWFComment = procCom.isEmpty() ? "" : procCom.get(0);
			sLastWFComment = getLastComment( sLastWFComment );
			String sLastWFCommentTemp = sLastWFComment.replaceAll( " ", "" );
			sLastWFCommentTemp = sLastWFCommentTemp.trim();
			log.debug( sLastWFCommentTemp );
			
			if( !procCom.isEmpty() && sLastWFCommentTemp.equals( sLastSAPCommentTemp ) )
			{
				log.debug( "Odnaleziono duplikat komentarza dla faktury ".concat( sNrFakturySAP ).concat( " - sprawdzam czas i login dodania" ) );
				// The login starts at position 20, so the first ] from there closes it; the cut
				// prefix is the header minus its last bracket, like [YYYY-MM-DD][HH:MM][LOGIN.
				int index = sSAPComments.indexOf("]",20);
				String sDateTimeLoginSAP = sSAPComments.substring(0,index);
				log.debug( "Data,godzina,login SAP: ".concat( sDateTimeLoginSAP ) );
				
				String sTemp = procCom.get(0);
				index = sTemp.indexOf("]",20);
				String sDateTimeLoginWF = sTemp.substring(0,index);
				log.debug( "Data,godzina,login WF: ".concat( sDateTimeLoginWF ) );
				// Case is ignored because process logins were upper-cased when formatted.
				if( sDateTimeLoginSAP.equalsIgnoreCase( sDateTimeLoginWF ) )
				{
					log.debug("Czas i(lub) login sa takie same - nie dodaje komentarza");
				}
				else
				{
					log.debug("Czas i(lub) login sa rozne - dodaje komentarz");
					addSAPCommentToProcess( sProcessId, sActivityId, sSAPComments, sLastSAPComment );
				}
			}
			else
			{
				//sprawdza tresci komentarzy zestaw SAP-WF
				log.debug( "sprawdza czy poprzednie komentarze nie sa takie same" );
				if( getDateAndTimeFromComments( sSAPComments, procCom ) )
				{
					boolean status = addSAPCommentToProcess( sProcessId, sActivityId, sSAPComments, sLastSAPComment );
					// When storing fails, a notice by admin with the current time is stored
					// instead.
					if ( !status ){
						log.error( "Wystapil blad podczas przetwarzania komentarzy" );
						Calendar cal = Calendar.getInstance();
						long lTime = cal.getTimeInMillis();
						try{
							CommentsTable ctComment;
							ctComment = new CommentsTable( sProcessId, sActivityId, "admin", "Wystąpił błąd podczas próby dodania komentarza z systemu SAP (błąd przetwarzania komentarza dodanego po stronie SAP)", lTime );
							CommentDAO.addComment( ctComment );
						}
						catch( Exception e )
						{
							log.error( e.getMessage(), e );
						}
						
					}
				}
			}
		}
		else
		{
			log.debug( "Brak komentarzy z SAP do faktury ".concat( sNrFakturySAP ) );
		}
		return check;
	}
	
	
	/**
	 * Author and time come from the header at the start of sComments; returns false when parsing
	 * or storing fails, without logging either failure.
	 */
	private static boolean addSAPCommentToProcess( String sProcessId, String sActivityId, String sComments, String sLastSAPComments )
	{
		boolean bResult = true;
		
		int index = sComments.indexOf("]",20);
		String sLogin = sComments.substring(20,index);
		sLogin = "corpdomain/".concat( sLogin ); 
		
		try
		{
			log.debug( sComments.substring(1,5)+", "+Integer.valueOf( sComments.substring(6,8) )+", "+Integer.valueOf(sComments.substring(9,11))+", "+Integer.valueOf(sComments.substring(13,15))+", "+Integer.valueOf(sComments.substring(16,18)));
			Calendar cal = Calendar.getInstance();
			// Fixed positions: year 1-4, month 6-7 (lowered by one for Calendar), day 9-10, hour
			// 13-14, minute 16-17. Seconds and milliseconds keep the current time's values.
			cal.set( Integer.valueOf( Integer.valueOf( sComments.substring(1,5) ) ), Integer.valueOf( sComments.substring(6,8) )-1 , Integer.valueOf( sComments.substring(9,11) ), Integer.valueOf( sComments.substring(13,15) ), Integer.valueOf( sComments.substring(16,18) ) );
			long lTime = cal.getTimeInMillis();
			
			try{
				CommentsTable ctComment;
				ctComment = new CommentsTable( sProcessId, sActivityId, sLogin, sLastSAPComments, lTime );
				CommentDAO.addComment( ctComment );
			}
			catch( Exception e )
			{
				bResult = false;
			}
		}
		catch( Exception e )
		{
			bResult = false;
		}
		
		return bResult;
	}
	
	
	/**
	 * Splits on every [YYYY-MM-DD][HH:MM][LOGIN] header and returns the first non-empty piece, the
	 * text of the first entry up to the next header; input without a header comes back whole,
	 * empty input gives an empty result.
	 */
	private static String getLastComment( String sComments )
	{
		String sResult = "";
		// Logins may hold only letters, digits and underscores; a header with another character in
		// its login is not recognised and stays part of the text.
		String[] sTab = sComments.split("\\[+[0-9]{4}+-+[0-9]{2}+-+[0-9]{2}+]\\[+[0-9]{2}+:+[0-9]{2}+]\\[+[A-Za-z0-9_]+]",-1);
		for( int i=0; i<sTab.length; i++ )
		{
			// Input normally starts with a header, so piece 0 is empty and piece 1 is picked.
			if( !sTab[i].equals("") )
			{
				sResult = sTab[i];
				break;
			}
		}
		return sResult;
	}
	
	
	/**
	 * Returns the note of the first row matching invoice number and fiscal year, or an empty
	 * string when no row matches.
	 */
	private static String getSAPComments( String sNrFakturySAP, String sRokFiskalnySAP )
	{
		String sResult = "";
		
		String sQuery;
		SQLBuilder builder;
		
		Map<String, Object> hmWhereCondition;
		
		SQLFinder finder;
		List<Map<String, Object>> listOfMaps;

		Map<String, Object> mapOfData;

		sQuery = "select nota from pm_cust_fakt_naglowek where nr_faktury_sap = :nr_faktury and rok_fiskalny = :rok_fiskalny";
		builder = new SQLBuilder( sQuery );
		builder.setQuery( sQuery );
		builder.addScalar( "nota", StandardBasicTypes.STRING );
		hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put( "nr_faktury", sNrFakturySAP );
		hmWhereCondition.put( "rok_fiskalny", sRokFiskalnySAP );
		builder.setParameters( hmWhereCondition );
		finder = FinderFactory.getSQLFinder();
		listOfMaps = finder.find( builder );
		
		try {
		   if( listOfMaps.size() != 0 )
		   {
			   log.debug( "Znaleziono komentarz" );
			   mapOfData = listOfMaps.get( 0 );
			   sResult = (String) mapOfData.get( "nota" );
			   log.debug( sResult );
		   }
		   else
		   {
			   log.debug( "Brak komentarzy dla faktury ".concat( sNrFakturySAP ) );
		   }
		} catch (Exception e) {
		   log.error(e.getMessage(), e);
		
		}
		
		return sResult;
	}
	
	
	//Porownuje daty z komentarzy SAP z datami komentarzy WF.
	//Jesli odnajdzie to sprawdza tresci komentarzy. Jesli tresc komentarzy jest rozna to informuje o dodaniu komentarza.
	//W przeciwnym razie informuje o braku dodania komentarza.
	private static boolean getDateAndTimeFromComments( String sCommentsSAP, ArrayList<String> procCommentsWF )
	{
		// With an empty list the loop does nothing and the result is true.
		int index = sCommentsSAP.indexOf( "]", 20 );
		String sDateTimeLoginSAP = sCommentsSAP.substring( 0, index );
		boolean czyDodac = true;
		for( int i=0; i<procCommentsWF.size(); i++ )
		{
			String sTemp = procCommentsWF.get(i);
			index = sTemp.indexOf("]",20);
			String sDateTimeLoginWF = sTemp.substring(0,index);
			// This header comparison is case-sensitive, unlike the one in checkIfAddNewComment.
			if( sDateTimeLoginSAP.equals( sDateTimeLoginWF ) )
			{
				//sprawdza zawartosc komentarzy
				log.debug("Znaleziono komentarz, gdzie daty dodania sa takie same wiec sprawdzam tresc"); 
				//komentarz SAP
				String sComSAP = getLastComment( sCommentsSAP );
				sComSAP = sComSAP.replaceAll(" ", "");
				// The regular expression \n removes line feeds between entries; trim then drops
				// carriage returns at the ends.
				sComSAP = sComSAP.replaceAll("\\n", "");
				sComSAP = sComSAP.trim();
				log.debug("komentarz SAP: (".concat( sDateTimeLoginSAP ).concat( ") ".concat( sComSAP ) ));
				//komentarz WF
				String sComWF = getLastComment( sTemp );
				sComWF = sComWF.replaceAll( " ", "" );
				sComWF = sComWF.replaceAll("\\n", "");
				sComWF = sComWF.trim();
				log.debug("komentarz WF: (".concat( sDateTimeLoginSAP ).concat( ") ".concat( sComWF ) ));
				if( sComSAP.equalsIgnoreCase( sComWF ) )
				{
					log.debug( "znaleziono duplikat komentarza - nie dodaje go do listy komentarzy" );
					czyDodac = false;
					break;
				}
			}
		}
		if( czyDodac )
		{
			log.debug("dodaje nowy komentarz do listy");
		}
		return czyDodac;
	}
	
}
