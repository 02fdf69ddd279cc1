/*
 * Reads message texts from the pm_cust_komunikaty table by key, and stores process comments
 * through CommentDAO.
 */
package com.talrarex.util.extension.P0039.Tools.DataTools;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class CommentsMethods {
    public static Logger log = Logger.getLogger(CommentsMethods.class);
    /**
     * Metoda posiada logikę, umożliwiającą pobranie konkretnego komunikatu z bazy danych
     */
    public static String getComments(String sKey)
    {
        // The key is bound as the named parameter sKey rather than concatenated into the SQL, and
        // only the komunikat column is mapped, as a string.
        String sQuery = "select komunikat from pm_cust_komunikaty where klucz = :sKey";

        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.setQuery(sQuery);
        builder.addScalar("komunikat", StandardBasicTypes.STRING);
        Map<String, Object> hmWhereCondition = new HashMap<>();
        hmWhereCondition.put("sKey", sKey);
        builder.setParameters(hmWhereCondition);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> lList = finder.find(builder);

        // If several rows share the key, the first row returned is used. A null result or no rows
        // gives the fixed not-found text below rather than null.
        if(lList != null && lList.size() > 0){
            Object s = lList.get(0).get("komunikat");
            return (String) s;
        }

        String sTemp = "Nie znaleziono komunikatu w bazie danych";

        return sTemp;
    }
    
    public static void setComments(String sProcessId, String sActivityId, String sMessage)
    {
    	
		// The comment is stamped with the current time in milliseconds and stored under the fixed
		// user name admin, together with the process and activity ids.
		Date date=new Date();
		Long time=date.getTime();
		
    	CommentsTable commentsTable = new CommentsTable(sProcessId, sActivityId, "admin", sMessage, time);
    	
    	CommentDAO.addComment(commentsTable);
    }
    
}
