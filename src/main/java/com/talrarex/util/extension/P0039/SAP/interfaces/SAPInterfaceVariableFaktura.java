/*
 * Turns invoice values held as strings into wrapper types of the outgoing invoice service stub and
 * derives flag and status codes from invoice type and chosen process. Amount setters parse with
 * StringConverting.StringToDecimal; on failure they put the message under key m_sivt_001 into
 * sMessage[0] and still return the wrapper without an amount. pobierzKomentarz separately gathers
 * a process's non-admin comments into one text.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.Ilosc_type3;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.Korekta_type1;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.KwotaBrutto_type1;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.KwotaNaPracownika_type1;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.KwotaNetto_type1;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.KwotaVAT_type1;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.Wart_netto_type3;
import com.talrarex.services.P0039.IF_MPM_FAKTURA_OUTServiceStub.Zaliczka_type1;
import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;
import com.talrarex.util.extension.P0039.Tools.DataTools.StringConverting;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class SAPInterfaceVariableFaktura {
	
	private static Logger log = Logger.getLogger( SAPInterfaceVariableFaktura.class);
	
	//kwota brutto
	public static KwotaBrutto_type1 setBruttoType1( String[] sMessage, String sKwotaBrutto){
		log.debug("KwotaBrutto: "+sKwotaBrutto);
		
		// sMessage is an output slot needing at least one element; it is written only when parsing
		// fails, so a caller sharing one array across setters keeps any earlier failure message.
		KwotaBrutto_type1 value = new KwotaBrutto_type1();
		
		try{
			BigDecimal bigDecimal = StringConverting.StringToDecimal( sKwotaBrutto );
			
			//Przy popraniym ustawie sie wartosci BigDecimal
	        value.setKwotaBrutto_type0( bigDecimal );
		}
		catch (Exception e){
			String sTemp = CommentsMethods.getComments( "m_sivt_001" );
			sMessage[0] = sTemp;
			log.error( e.getMessage() );
		}		
		sMessage = null;
		
		return value;
	}
	
	
	//kwota netto
	public static KwotaNetto_type1 setNettoType1( String[] sMessage, String sKwotaNetto){
		log.debug( "KwotaNetto: "+sKwotaNetto );
		
		KwotaNetto_type1 value = new KwotaNetto_type1();
		
		try{
			BigDecimal bigDecimal = StringConverting.StringToDecimal( sKwotaNetto );
	        value.setKwotaNetto_type0( bigDecimal );
		}
		catch (Exception e){
			String sTemp = CommentsMethods.getComments( "m_sivt_001" );
			sMessage[0] = sTemp;
			log.error( e.getMessage() );
		}
		sMessage = null;
		
		return value;
	}

	
	//kwota na pracownika
	public static KwotaNaPracownika_type1 setKwotaNaPracownika( String[] sMessage, String sKwotaNetto)
	{
		log.debug( "KwotaNetto: "+sKwotaNetto );
		// Same parse-or-report pattern as the other amount setters, filling the per-employee
		// amount wrapper.
		KwotaNaPracownika_type1 value = new KwotaNaPracownika_type1();
		try
		{
			BigDecimal bigDecimal = StringConverting.StringToDecimal( sKwotaNetto );
	        value.setKwotaNaPracownika_type0( bigDecimal );
		}
		catch (Exception e)
		{
			String sTemp = CommentsMethods.getComments( "m_sivt_001" );
			sMessage[0] = sTemp;
			log.error( e.getMessage() );
		}
		sMessage = null;
		
		return value;
	}
	
	
	//kwota VAT
	public static KwotaVAT_type1 setVatType1( String[] sMessage, String sKwotaVAT){
		log.debug( "KwotaVAT: "+sKwotaVAT );
		
		KwotaVAT_type1 value = new KwotaVAT_type1();
		
		try{
			BigDecimal bigDecimal = StringConverting.StringToDecimal( sKwotaVAT );
	        value.setKwotaVAT_type0( bigDecimal );
		}
		catch (Exception e){
			String sTemp = CommentsMethods.getComments( "m_sivt_001" );
			sMessage[0] = sTemp;
			log.error( e.getMessage() );
		}
		
		sMessage = null;
		return value;
	}
	
	
	/**
	 * Fills the net-value wrapper with the same parse-or-report handling as the amount setters.
	 */
	public static Wart_netto_type3 setWartoscNetto( String[] sMessage, String sWartoscNetto){
		log.debug( "WartoscNetto: "+sWartoscNetto );
		Wart_netto_type3 value = new Wart_netto_type3();
		
		try{
			BigDecimal bigDecimal = StringConverting.StringToDecimal( sWartoscNetto );
	        value.setWart_netto_type2( bigDecimal );
		}
		catch (Exception e){
			String sTemp = CommentsMethods.getComments( "m_sivt_001" );
			sMessage[0] = sTemp;
			log.error( e.getMessage() );
		}
		
		sMessage = null;
		return value;
	}
	
	
	/**
	 * Flag is X when the invoice type is proforma or the process choice is "Wniosek o zapłacenie
	 * zaliczki", both ignoring case, and empty otherwise.
	 */
	public static Zaliczka_type1 setZaliczkaType1( String sTypFaktury, String sWyborProcesu )
	{
		log.debug( "sKorekta: "+sTypFaktury );
		String value = "";
		//jesli wniosek o zaplate faktury proforma lub wybor procesu = wniosek o zaplacenie zaliczki to zaliczka
		if ( sTypFaktury.equalsIgnoreCase("proforma") || sWyborProcesu.equalsIgnoreCase("Wniosek o zapłacenie zaliczki") )
		{
			value = "X";
		}
		else
		{
			value = "";
		}
		
		log.debug( "sZaliczka: "+value );
		Zaliczka_type1 zaliczkaType1 = new Zaliczka_type1( value, false );
		return zaliczkaType1;
	}
	
	
	/**
	 * There is no catch and no message slot here, so any exception from StringToDecimal reaches
	 * the caller.
	 */
	public static Ilosc_type3 setIloscTypeFaktury( String sIlosc )
	{
		log.debug( "Ilosc: "+sIlosc );
		Ilosc_type3 value = new Ilosc_type3();
		
		value.setIlosc_type2( StringConverting.StringToDecimal( sIlosc ) );
		
		return value;
	}
	
	
	/**
	 * Flag is X only for the type korekta, ignoring case; any other value gives an empty flag.
	 */
	public static Korekta_type1 setKorektaType1( String sKorekta )
	{
		log.debug("sKorekta: "+sKorekta);
		String value = "";
		if (  sKorekta.equalsIgnoreCase( "korekta" ) )
			{
				value = "X";
			}
			else
			{
				value = "";
			}
		return new Korekta_type1( value, false );
	}
	
	
	//sTyp faktury
	public static  String setStatusFaktury( String sTypFaktury, String WyborProcesu, String RodzajKorekty )
	{
		// Checks run in order and the first match wins: korekta gives 80 for kind "Obciążenie (+)"
		// and 81 for any other kind, then proforma 04, rozliczająca 05, za bonusy 06, and only
		// then the process choice "Wniosek o zapłacenie zaliczki" gives 04. So korekta with that
		// process choice still yields 80 or 81; no match leaves an empty status.
		String sResult = "";
		
		if ( sTypFaktury.equalsIgnoreCase( "korekta" ) )
		{
			if ( RodzajKorekty.equalsIgnoreCase( "Obciążenie (+)" ) )
			{
				sResult = "80";
			}
			else sResult = "81";
		}
		else if ( sTypFaktury.equalsIgnoreCase( "proforma" ) )
		{
			sResult = "04";
		}
		else if ( sTypFaktury.equalsIgnoreCase( "rozliczająca" ) )
		{
			sResult = "05";
		}
		else if ( sTypFaktury.equalsIgnoreCase( "za bonusy" ) )
		{
			sResult = "06";
		}
		//status 04 dla wybranego procesu Wniosek o zapłacenie zaliczki
		else if ( WyborProcesu.equalsIgnoreCase("Wniosek o zapłacenie zaliczki"))
		{
			sResult = "04";
		}
		
		log.debug("Typ faktury: "+sTypFaktury+", Status: "+sResult);
		return sResult; 
	}
	
	
	/**
	 * Builds an optional leading [KOMENTARZ] entry from sKomentarz, then one "[user]: text;" line
	 * per row. For example sKomentarz abc and one row by u1 with text ok give "[KOMENTARZ]: abc, "
	 * plus a line break, then "[u1]: ok; " plus a line break.
	 */
	public static String pobierzKomentarz( String sProcessId, String sKomentarz )
	{
		String sResult = "";
		/**
		 * pobieram wszystkie komentarze procesu poza komentarzami admina
		 */
		String sQuery = "SELECT DISTINCT  userid, activity_comment, processId FROM pm_activitycomments where pm_activitycomments.processId = :processId and userId != 'admin'"; 
				// DISTINCT over user, text and process merges identical comments by one user; with
				// no ORDER BY, rows come in whatever order the database returns.
				SQLBuilder builder = new SQLBuilder( sQuery );
				
				builder.setQuery( sQuery );
				builder.addScalar("processId",StandardBasicTypes.STRING);
				builder.addScalar("userid",StandardBasicTypes.STRING);
				builder.addScalar("activity_comment",StandardBasicTypes.STRING);
				
				Map<String, Object> hmWhereCondition;
				hmWhereCondition = new HashMap<String, Object>();
				hmWhereCondition.put( "processId", sProcessId );
				
				builder.setParameters( hmWhereCondition );
				SQLFinder finder = FinderFactory.getSQLFinder();
				List<Map<String, Object>> listOfMaps = finder.find( builder );
				
				StringBuffer sb = new StringBuffer();
				// The leading entry is skipped when sKomentarz is empty.
				if ( !sKomentarz.equals("") )
				{
					sb.append("[KOMENTARZ]: ");
					sb.append( sKomentarz );
					sb.append( ", \n" );
				}
		
				try {
				   for (int i = 0; i < listOfMaps.size(); i++) {
				       Map<String, Object> mapOfData = listOfMaps.get( i );
	       
				       String userid = (String) mapOfData.get( "userid" );
				       String activity_comment = (String) mapOfData.get( "activity_comment" );
				       
				       sb.append("[");
				       sb.append( userid );
				       sb.append("]: ");
				       sb.append( activity_comment );
				       sb.append("; \n");
				   }
				} catch (Exception e) {
				   log.error(e.getMessage(), e);
				} finally{
				     // Assigned in finally, so if reading a row fails, the text gathered before
				     // that row is still returned.
				     sResult = sb.toString();
				}
		
		return sResult;
		
	}
	

}
