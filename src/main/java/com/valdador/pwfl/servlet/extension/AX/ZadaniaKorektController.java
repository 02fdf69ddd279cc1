/*
 * Serves three JSON endpoints for correction-request processes: a duplicate check, a link to the
 * latest other correction process, and the person responsible for a payer. The first two match
 * processes by invoice number and payer SAP number in pm_idx_ax_zadkor. They leave out the
 * caller's own process and any process that has an 'ax_zadkor_replikacja' activity. The duplicate
 * check gets ids from FindOtherProcesses, then DistinctNumerPlatnik reads each process context and
 * drops repeated request-number/date pairs before a numbered message is built. Each endpoint
 * returns a map whose "success" flag is false whenever an exception was caught, so callers must
 * check it before trusting the other keys.
 */
package com.valdador.pwfl.servlet.extension.AX;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
	@RequestMapping(value = "/custom/zadaniakor")
	public class ZadaniaKorektController
	{
		
		private static final String ZO_NUMER_ZADANIA2 = "zo_numer_zadania";
		/**
		 * Read once, when the class is loaded, from the Shark "HTTPLink" property, so a changed
		 * property takes effect only after a reload; it is the base of the history link built in
		 * PobierzPoprzednieZadanieKorekt.
		 */
		private static final String LINK = Shark.getInstance().getProperties().getProperty("HTTPLink");
		private static final String ZO_DATA_WPLYWU_ZADANIA = "zo_data_wplywu_zadania";
		private static final String ILOSC = "ilosc";
		private static final String MESSAGE = "message";
		private static final String SUCCESS = "success";
		private static final String ZO_NUMER_PLATNIKA_SAP = "zo_numer_platnika_sap";
		private static final String ZO_NUMER_FAKTURY = "zo_numer_faktury";
		private static final String AX_ZADKOR = "ax_zadkor";
		static private Logger log = Logger.getLogger( ZadaniaKorektController.class );

	    /**
	     * Metoda sprawdzająca czy nie ma już istniejących procesów korekt dla danej faktury.
	     * Input: processid - id bieżącego procesu 
	     * Warunki znalezenia procesów-duplikatów:
	     *  - Ten sam numer faktury, 
	     *  - Ten sam numer płatnika 
	     * */
	    @RequestMapping( value = "SprawdzDuplikatKorekty" )
	    @ResponseBody
	    public Map<String, Object> SprawdzDuplikatKorekty(@RequestParam String processid, @RequestParam String numerfaktury, @RequestParam String numerodbiorcy)
	    {
			// Keys put here are "ilosc", "message" (only when matches exist) and "success".
			Map<String, Object> response_object = new HashMap<String, Object>();
			
			ServiceFactory.getProcessService();
	        try
	        {
	            // Ids of other non-replicated processes with the same invoice and payer; an
	            // exception here skips straight to the catch and gives success false.
	            List<String> otherProcesses = FindOtherProcesses(processid, numerfaktury, numerodbiorcy);
	            // No matches gives ilosc 0 and no "message" key at all.
	            if(otherProcesses==null||otherProcesses.size()==0)
	            {
	            	response_object.put(ILOSC, 0);
	            }
	            else
	            {
	            	// ilosc counts raw process ids, not distinct rows: four processes, two of
	            	// which share a request number and date, give ilosc 4 but only three message
	            	// lines.
	            	response_object.put(ILOSC, otherProcesses.size());

	            	int ilosc = 0;
	            	if( otherProcesses.size() >= 3 )
	            		ilosc = 3;
	            	else
	            		ilosc = otherProcesses.size();	            	

	            	log.debug("ilosc: " + ilosc + ", otherProcessess.size(): " + otherProcesses.size() );
	            	// The message below lists every distinct row; the capped value above only goes
	            	// to the debug log.
	            	List<Map<String, String>> dane = DistinctNumerPlatnik( otherProcesses );

	            	String temp = "";
	            	// Lines are numbered from 1 and joined by newlines, e.g. two rows give "1)
	            	// Numer żądania: A, data wpływu żądania: X" then a newline and "2) Numer
	            	// żądania: B, data wpływu żądania: Y".
	            	for ( int i = 0;  i < dane.size() ; i++)
	                {
	            		Map<String, String> row = dane.get( i );
	            		String data = row.get( ZO_DATA_WPLYWU_ZADANIA );
	            		String zo_numer_zadania = row.get( ZO_NUMER_ZADANIA2 );
	            		if( i > 0 )
	            			temp = temp.concat( "\n" );

	            		temp = temp.concat( (i+1) + ") Numer żądania: " + zo_numer_zadania + ", data wpływu żądania: " + data );
	                }
	            	response_object.put( MESSAGE, temp );
	            }
	            
	        	// Success is true even when no duplicates were found; only an exception sets it
	        	// false.
	        	response_object.put( SUCCESS, true);
	        }
	        catch ( Exception e )
	        {
	            log.error( e.getMessage(), e );
	            response_object.put( SUCCESS, false);
	        }
	        return response_object;
	     }
		
	    /**
	     * Zwraca link do historii najnowszego innego procesu korekt dla tej samej faktury
	     * i tego samego płatnika (z pominięciem procesów po replikacji).
	     * Input: processid - id bieżącego procesu 
	     * */
	    @RequestMapping( value = "PobierzPoprzednieZadanieKorekt" )
	    @ResponseBody
	    public Map<String, Object> PobierzPoprzednieZadanieKorekt(@RequestParam String processid, @RequestParam String numerfaktury, @RequestParam String numerodbiorcy)
	    {
			Map<String, Object> response_object = new HashMap<String, Object>();
			
			try
			{
				// Groups the joined Processes rows per process and sorts by the latest Created
				// descending, so row 0 is the process with the greatest Created value.
				String query = "select processId, max(Created) as created from pm_idx_ax_zadkor zk join Processes p on p.Id = zk.processId " + 
							   "where zo_numer_platnika_sap = :numerplatnikasap and zo_numer_faktury = :numerfaktury and processId <> :procid " +
							    "and processId not in (select processId from Activities where ActivityDefinitionId = 'ax_zadkor_replikacja') " + 
							   "group by processId   order by max(Created) desc";
				 
				SQLBuilder builder = new SQLBuilder( query );
				builder.addScalar( "processId", StandardBasicTypes.STRING );
				builder.addScalar( "created", StandardBasicTypes.BIG_INTEGER );
				Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
				hmWhereCondition.put( "numerfaktury", numerfaktury );
				// The request's numerodbiorcy is matched against the payer SAP number column.
				hmWhereCondition.put( "numerplatnikasap", numerodbiorcy );
				hmWhereCondition.put( "procid", processid );
				builder.setParameters( hmWhereCondition );
				SQLFinder finder = FinderFactory.getSQLFinder();
				List<Map<String, Object>> listOfMaps = finder.find( builder );
				
				if(listOfMaps!=null && !listOfMaps.isEmpty())
				{
					// Row 0 is the first row of the descending sort, i.e. the most recently
					// created match.
					Map<String, Object> oldest = listOfMaps.get( 0 );
					
					String oldest_proc_id = (String)oldest.get( "processId" );
					
					StringBuffer lsb = new StringBuffer();
			    	lsb.append( LINK );

			    	// Ensures exactly one slash between base and page: a base ending in "app" or
			    	// in "app/" both yield ".../app/ShowProcessHistory.do?ProcessId=<id>".
			    	if( !LINK.endsWith( "/" ) )
			    	    lsb.append( "/" );

			    	lsb.append( "ShowProcessHistory.do?ProcessId=" );
			    	lsb.append( oldest_proc_id );
			    	response_object.put( MESSAGE, lsb.toString() );
				}
				else
				{
					// No matching process gives an empty message, still with success true.
					response_object.put( MESSAGE, "" );
				}
				
				response_object.put(SUCCESS, true);
			}
			catch(Exception e)
			{
				response_object.put( SUCCESS, false);
				log.error( e.getMessage(), e );
			}
	    
	    	return response_object;
	    }
	    /**
		 * Pobiera osobę odpowiedzialną za wysyłkę zadań korekt do konkretnego płatnika
		 * Input: numer platnika
		 * */
		@RequestMapping( value = "PobierzOsobeOdpowiedzialnaDlaPlatnika" )
		@ResponseBody
		public Map<String, Object> PobierzOsobeOdpowiedzialnaDlaPlatnika(@RequestParam String numerplatnika)
		{
			Map<String, Object> response_object = new HashMap<String, Object>();
			
			try
			{
				// Only rows with a non-null responsible login are returned; without ORDER BY, if
				// several rows match, which one comes first is up to the database.
				String query = "select kol_zadkor_Odpowiedzialna as odpowiedzialna from pm_amx_zadkor_platnik where kol_zadkor_Odpowiedzialna is not null and kol_zadkor_NumerSap = :numerplatnika";
				SQLBuilder builder = new SQLBuilder( query );
				builder.addScalar( "odpowiedzialna", StandardBasicTypes.STRING );
				Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
				hmWhereCondition.put( "numerplatnika", numerplatnika );
				builder.setParameters( hmWhereCondition );
				SQLFinder finder = FinderFactory.getSQLFinder();
				List<Map<String, Object>> listOfMaps = finder.find( builder );
				
				if(listOfMaps!=null && !listOfMaps.isEmpty())
				{
					// Only the first row is used; any further matches are ignored.
					Map<String, Object> odpowiedz = listOfMaps.get( 0 );
					String login_odpowiedzialna = (String)odpowiedz.get( "odpowiedzialna" );
					
					response_object.put( "login", login_odpowiedzialna );
					// The display name comes from getRealNameForUserId; an exception thrown there
					// jumps to the catch and gives success false.
					response_object.put( "name",  getRealNameForUserId( login_odpowiedzialna ) ); 
				}
				else
				{
					// No configured person yields empty login and name, with success true.
					response_object.put( "login", "" );
					response_object.put( "name",  ""); 
				}
				
				response_object.put(SUCCESS, true);				
			}
			catch(Exception e)
			{
				response_object.put( SUCCESS, false);
				log.error( e.getMessage(), e );
			}
			
			return response_object;
		}
		
	    /**
	     * Turns process ids into maps holding only request number and receipt date, read from each
	     * process context. Duplicates are dropped by List.contains, which compares maps by
	     * content, so the first occurrence order is kept. Each check scans the whole list, giving
	     * quadratic cost in the number of ids. Context values are cast to String, so a value of
	     * another type throws ClassCastException to the caller.
	     */
	    private static List<Map<String, String>> DistinctNumerPlatnik(List<String> processes)
	    {
			ProcessService ps = ServiceFactory.getProcessService();
	        List<Map<String, String>> response = new ArrayList<Map<String, String>>();

	        for (String id : processes)
	        {
	            Map<String, Object> process = ps.getProcessContext(id);
	            Map<String, String> new_map = new HashMap<String, String>();
	            String zo_numer_zadania = (String)process.get(ZO_NUMER_ZADANIA2);
	            String data = (String)process.get(ZO_DATA_WPLYWU_ZADANIA);
	            new_map.put(ZO_NUMER_ZADANIA2, zo_numer_zadania);
	            new_map.put(ZO_DATA_WPLYWU_ZADANIA, data);
	            
	            if(!response.contains(new_map))
	            {
	            	response.add(new_map);
	            }
	        }

	        return response;
		}
		
	    /**Metoda znajdująca procesy które mają ten sam numer faktury i numer płatnika co procesId
	     * Warunki znalezenia procesów-duplikatów:
	     *  - Ten sam numer faktury, 
	     *  - Ten sam numer płatnika 
	     */
	    private static List<String> FindOtherProcesses( String processId, String numerFaktury, String numerOdbiorcy )
	            throws Exception
	    {    		
	         // The inner join to Activities drops index rows whose process has no activities at
	         // all. The NOT IN subquery removes processes that ever reached the replication
	         // activity.
	         String query =	"select distinct act.processId as processid from Activities act join " + 
	    			"(select distinct processid from pm_idx_ax_zadkor where zo_numer_faktury = :numerFaktury and zo_numer_platnika_sap = :numerPlatnika and processid <> :procId) idx " +
	    			"on act.ProcessId = idx.processid where act.processId not in (select processId from Activities where ActivityDefinitionId = 'ax_zadkor_replikacja')";

	         
	         SQLBuilder builder = new SQLBuilder(query);
	         builder.addScalar("processid", StandardBasicTypes.STRING);

	         Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
	         
	         hmWhereCondition.put( "procId",  processId);
	         hmWhereCondition.put( "numerFaktury",  numerFaktury);
	         // Named parameters bind the values, so they are not spliced into the SQL text.
	         hmWhereCondition.put( "numerPlatnika",  numerOdbiorcy);
	         
	         builder.setParameters(hmWhereCondition);
	         SQLFinder finder = FinderFactory.getSQLFinder();
	         List<Map<String, Object>> list = finder.find(builder);
	         
	         List<String> results = new ArrayList<String>();
	         
	         for(Map<String, Object> i : list)
	         {
	        	 // The key is "processid" as aliased in the query, lower-case, matching the scalar
	        	 // registered above.
	        	 String procid = (String)i.get("processid");
	        	 
	        	 results.add(procid);
	        	 log.debug("dodawany processid: " + i);
	         }

	         return results;
	    }
	    
	    /**
	     * Builds "First Last" from the user record. Only one of the two non-null gives that part
	     * alone, and neither gives "". getUser runs outside the try, so its exceptions reach the
	     * calling endpoint, while a null user fails inside the try, is logged and gives "".
	     */
	    private static String getRealNameForUserId( String userId )
		{
			UserService us = ServiceFactory.getUserService();
			User user = us.getUser( userId, new String[] {});
			String userName = "";
			
			try
			{
				String userFirstName = user.getFirstName();
				String userLastName = user.getLastName();
				if ( userFirstName != null )
				{
					userName = userFirstName;
				}
				if ( userLastName != null )
				{
					if ( !userName.equals( "" ) )
					{
						userName = userName + " " + userLastName;
					}
					else
					{
						userName = userLastName;
					}
				}
			}
			catch ( Exception e )
			{
				log.error( e.getMessage(), e );
			}
			return userName;
		}
	}
