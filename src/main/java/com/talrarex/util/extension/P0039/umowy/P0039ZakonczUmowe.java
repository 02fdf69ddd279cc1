/*
 * Finds the contracts listed by the pm_cust_v_zamkniecie_umowy view and closes each one in two
 * steps. First the archived document in the "Umowy podpisane" class gets its "Status umowy" set to
 * "Nieaktywna". Then the matching row in pm_cust_wypowiedzenie_umowy gets status 'X'. zakonczUmowy
 * drives the loop and pobierzListeUmow supplies the ids; a failure for one contract is logged
 * without stopping the others.
 */
package com.talrarex.util.extension.P0039.umowy;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class P0039ZakonczUmowe {
	
	public static Logger log = Logger.getLogger(P0039ZakonczUmowe.class);
    public static void zakonczUmowy()
    {
    	ArrayList<String> doZamkniecia = pobierzListeUmow();
    	
		// pobierzListeUmow returns null rather than an empty list when the view has no rows, so
		// this check is what skips the loop.
		if(doZamkniecia!=null)
		{
			for(int i=0;i<doZamkniecia.size();i++)
			{
				log.debug(doZamkniecia.get(i));
				zmienStatusUmowy(doZamkniecia.get(i));	
			}
		}
		
    }

	private static ArrayList<String> pobierzListeUmow()
	{
		String sQuery = "SELECT id_umowy from pm_cust_v_zamkniecie_umowy";
	    SQLBuilder builder = new SQLBuilder(sQuery);
	    builder.addScalar("id_umowy",StandardBasicTypes.STRING);
	    Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
	    builder.setParameters(hmWhereCondition);
		SQLFinder finder = FinderFactory.getSQLFinder();
		ArrayList<String>umowyDoZamkniecia = new ArrayList<String>();
		
		
		List<Map<String, Object>> listOfMaps = finder.find(builder);
	    try {
	        log.debug("Znaleziono "+listOfMaps.size()+" umow do zamkniecia.");
	        if(listOfMaps.size() != 0)
	        {
	            for(int i=0; i < listOfMaps.size(); i++)
	            {
	                Map<String, Object> mapOfData = listOfMaps.get(i);
	                String idUmowy = (String) mapOfData.get("id_umowy");
	                // A null id_umowy makes concat throw; the catch below logs it, and the ids
	                // gathered before that row are still returned.
	                log.debug("Id umowy do zamkniecia: ".concat(idUmowy));
	                umowyDoZamkniecia.add(idUmowy);
	             
	            }
	        }
	        else
	        {
	        	log.debug("Brak umów do zamkniecia");
	        	umowyDoZamkniecia = null;
	        }
	    }
	    catch (Exception e)
	    {
	        log.error(e.getMessage(), e);
	    }
	    
		return umowyDoZamkniecia;
	}
    
	
	/**
	 * The first map selects archive documents whose "Id Umowy" index equals the given id; the
	 * second gives the index value to write into them.
	 */
	private static void zmienStatusUmowy(String sIdUmowy)
	{
		HashMap<String,String> searchVarIndecies = new HashMap<String,String>();
		HashMap<String,String> newValuesIndecies = new HashMap<String,String>();
		searchVarIndecies.put("Id Umowy", sIdUmowy);
		newValuesIndecies.put("Status umowy", "Nieaktywna");
		log.debug("Uaktualniam dane o umowie (dane w archiwum ): ".concat(sIdUmowy));
		try {
			P0039EndProcess.UpdateDocumentVariable("Umowy podpisane",searchVarIndecies,newValuesIndecies);
			// Runs only when the archive update did not throw, so a table row is marked only after
			// its document was changed.
			zmienStatusZamknieciaUmowy(sIdUmowy);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns false only when the JNDI lookup, the connection or the update throws; an update that
	 * matches no row still returns true.
	 */
	private static boolean zmienStatusZamknieciaUmowy(String sIdUmowy)
	{
		Boolean answer = true;
		Connection conn = null;
		try {
		    InitialContext initialContext = new InitialContext();
		    DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
	
		    conn = dataSource.getConnection();
		    String sUpdateQuery = "update pm_cust_wypowiedzenie_umowy set status = 'X' where id_umowy = ?";
		    PreparedStatement stat = conn.prepareStatement(sUpdateQuery);
		    stat.setString(1, sIdUmowy);
		    log.debug(sUpdateQuery);
	
		    stat.executeUpdate();
		    log.debug("Update query executed");
		} catch (Exception e) {
			answer = false;
		    log.error(e.getMessage(), e);
		} finally {
		    try {
		        if (conn != null)
		            conn.close();
		    } catch (Exception e2) {
		        log.error(e2.getMessage(), e2);
		    }
		}
		
		return answer;
	}
	
}
