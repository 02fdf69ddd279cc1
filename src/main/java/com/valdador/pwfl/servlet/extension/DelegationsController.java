/*
 * Answers whether a delegation exists from one user to another. CheckDelegations counts
 * pm_userDelegations rows whose sUser matches userFromTable and whose SDelegatedUser matches
 * currentUser, and returns true only for a nonzero count. Both values are bound to LIKE, so % or _
 * in them act as wildcards. Any failure is logged and yields false, which looks the same as "no
 * delegation".
 */
package com.valdador.pwfl.servlet.extension;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *	If delegation than returns "true"
 *	If no delegation than returns "false"
 *
 */

@Controller
@RequestMapping(value = "/custom/delegations")
public class DelegationsController
{
    private static Logger log = Logger.getLogger( DelegationsController.class );
    
    @RequestMapping(value = "CheckDelegations")
    @ResponseBody
    public boolean CheckDelegations(@RequestParam String userFromTable, @RequestParam String currentUser)
    {
        int result = 0;
    	Connection con = null;
        PreparedStatement st = null;
    	try
    	{
            con = DBUtils.connectToDB();
            // A connection reported as closed skips the query, leaving result 0 and returning
            // false.
            if(!con.isClosed())
            {
                ResultSet rs = null;
		        String sQuery = "SELECT COUNT (*) AS result FROM pm_userDelegations WHERE sUser LIKE ? AND SDelegatedUser LIKE ?";
		        log.debug("Querry: " + sQuery);
            	st = con.prepareStatement(sQuery);
            	st.setString(1, userFromTable);
            	st.setString(2, currentUser);
		        rs = st.executeQuery();
		        log.debug("Querry completed");
		        // COUNT returns a single row; the loop just reads it, and the last value read
		        // wins.
		        while (rs.next())
		        {
		        	result = rs.getInt("result");
		        	log.debug("result = "+result);
		        }
            }
    	}
    	catch(Exception e)
    	{
            log.error("Exception: " + e.getMessage());
    	}
    	finally
	    {
            // The statement is closed before the connection is handed back to DBUtils, and a close
            // failure is only logged.
            if(st!=null)
    		{
    			try
    			{
    				st.close();
    			}
    			catch(SQLException sqle)
    			{
    				log.error(sqle.getMessage(), sqle);
    			}
    			st = null;
    		}
            if(con!=null)
            {
            	DBUtils.closeConnection(con);
            }
	    }
    	if(result != 0)
    		return true;
    	else return false;
    }
}
