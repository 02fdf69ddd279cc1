/*
 * Maps the responses Server Error and Read timed out, compared case-insensitively, to the message
 * stored under key sit_001; any other response is returned unchanged.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;

import org.apache.log4j.Logger;

public class SAPInterfaceTools 
{
	
	public static Logger log = Logger.getLogger(SAPInterfaceTools.class);
	
	public static  String checkSAPResponse( String sResponse )
	{
		String sResult = sResponse;
		log.debug( sResponse );
		if ( sResponse.equalsIgnoreCase( "Server Error" ) )
		{
			sResult = CommentsMethods.getComments( "sit_001" );
		}
		else if ( sResponse.equalsIgnoreCase( "Read timed out" ) )
		{
			sResult = CommentsMethods.getComments( "sit_001" );
		}
		
		return sResult;
	}
	
}
