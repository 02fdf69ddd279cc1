/*
 * Builds a plain-text preview of the activity assignments that a change of assigned user would
 * touch, shown to the user before they confirm. Every request parameter becomes both a search
 * criterion and a selected column, and a few keys are renamed to qualified column names.
 * AssignmentManager then returns the matching rows sorted by activity id. If any activity id
 * occurs more than once, a warning replaces the list. Otherwise up to seven rows are described,
 * each with the current user's real name looked up through Shark's user administration. Errors
 * inside the lookup are answered as ajaxtags XML instead of text.
 */
package com.talrarex.servlet.extension.admProcess.changeUser;

import com.talrarex.util.extension.admProcess.changeUser.AssignmentManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class CheckForChangeActivityUser extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(CheckForChangeActivityUser.class);

    public void destroy() {
        super.destroy();
    }

    

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        AjaxXmlBuilder ajaxXmlBuilder = null;
        PrintWriter printWriter = null;
        UserGroupAdministration uga = null;

        try {
            ajaxXmlBuilder = new AjaxXmlBuilder();
            resp.setContentType("text/xml;charset=UTF-8");
            printWriter = resp.getWriter();

            Map<String, String> criteria = new HashMap<String, String>();
            Map<String, String> customKeys = new HashMap<String, String>();
            List<Map<String, String>> results = new ArrayList<Map<String, String>>();

            Enumeration<String> paramNames = req.getParameterNames();
            while (paramNames.hasMoreElements()) {
                String paramName = paramNames.nextElement();
                String param = req.getParameter(paramName);

                // Both maps start as identical copies of all parameters and differ only through
                // the renames below.
                criteria.put(paramName, param);
                customKeys.put(paramName, param);
            }

            try {
                // "name" is moved to the qualified key in both maps; when no "name" parameter was
                // sent, the new key holds null.
                customKeys.put("pm_process_translation.name", customKeys.get("name"));
                customKeys.remove("name");

                criteria.put("pm_process_translation.name", criteria.get("name"));
                criteria.remove("name");
                
                // resourceid is renamed only in criteria, so customKeys keeps the bare column,
                // which each result row is read by below.
                criteria.put("assignmentstable.resourceid", criteria.get("resourceid"));
                criteria.remove("resourceid");


                // zabezpieczenie gdyby nie wybrano jako custom field nazwy zadania
                if (!customKeys.containsKey("activities.name")) {
                    // The aliased expression makes rows carry an "actname" key, which the listing
                    // reads for the activity name.
                    customKeys.put("activities.name as actname", "");
                }
                
                // Ascending activity id order decides which seven rows are listed when more are
                // found.
                results = AssignmentManager.getAllActivitiesByCriteria(criteria, customKeys, "activityid", "asc");
                
                String table = "";
                
                Vector<String> vActivitiesId = new Vector<String>();
                boolean bRepeatable = false;
                
                // Wyciągam id zadań żeby sprawdzić czy się nie dublują
                for (Map<String, String> map : results) {
                    
                    // A repeated id means the same activity is assigned to more than one user; for
                    // example, ids 5, 5, 9 set the flag on the second 5 and the warning below
                    // replaces the list.
                    if( ! vActivitiesId.contains( map.get("activityid") ) ){
                        vActivitiesId.add( map.get("activityid") );
                    }else{
                        bRepeatable = true;
                    }
                    
                }
                
                //Jeśli się dublują to wyświetl komunikat o błędzie
                if( bRepeatable ){
                    table += "UWAGA: Co najmniej jedno z zadań dla których ma zostać podmieniony użytkownik znajduje się u więcej niż jednego użytkownika.\n";
                    table += "W takiej sytuacji nie można przepisać tego zadania.\n";
                    table += "Proszę wybrać dokładnego użytkownika, któremu chcesz odebrać zadanie i przypisać nowemu.";
                }else{

                    //Jeśli wszystko ok przygotuj dane do wyświetlenia

                    int max = 0;
                    // Only the first seven rows are described, while the header still reports the
                    // full count; for 10 rows, 7 are listed, the header says 10 and a trailing
                    // ellipsis is added.
                    if (results.size() > 7) {
                        max = 7;
                    } else {
                        max = results.size();
                    }


                    // The admin interface is fetched only when rows are about to be listed.
                    uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

                    for (int i = 0; i < max; i++) {
                        Map<String, String> result = results.get(i);
                        table += "\n\n\tNazwa procesu: \t" + result.get("name");
                        table += "\n\tNazwa zadania: \t" + result.get("actname");
                        table += "\n\tId zadania: \t" + result.get("activityid");
                        String userLogin = result.get("resourceid");
                        // A login with no real name (for example a removed user) shows a
                        // placeholder instead of aborting the preview.
                        table += "\t\t\n\tObecny wykonawca: \t" + userLogin + " (" + getUserRealName(userLogin, uga) + ")";
                    }
                    // The table is empty here only when there were no rows at all, since every
                    // listed row appends text.
                    if (table.isEmpty()) {
                        table += "Brak zadań do zaktualizowania.";
                    } else {
                        // The header is prepended after the loop so it sits above the rows; with 3
                        // rows it reads "Ilość znalezionych zadań: 3".
                        table = "Ilość znalezionych zadań: " + results.size() + "\nLista zadań, które zostaną zmienione:" + table;
                        if (results.size() > 7) {
                            table += "\n\n . . . ";
                        }
                        table += "\n\nCzy chcesz kontynuować?";
                    }
                
                }
                
                printWriter.print(table);
                return;

            } catch (Exception e) {
                // The exception message serves as both item name and value; inner failures are
                // answered this way but not logged.
                ajaxXmlBuilder.addItem(e.getMessage(), e.getMessage());

                String sAjaxResponse = ajaxXmlBuilder.toString();
                printWriter.print(sAjaxResponse);
            }
        } catch (Exception e) {
            // Only failures outside the lookup block, such as getting the writer, are logged.
            log.error(e.getMessage(), e);
            ajaxXmlBuilder.addItem(e.getMessage(), e.getMessage());

            String sAjaxResponse = ajaxXmlBuilder.toString();
            printWriter.print(sAjaxResponse);
        }
    }

    /**
     * Any exception from the real-name lookup is treated as a missing user and logged only at
     * debug level.
     */
    private String getUserRealName(String userLogin, UserGroupAdministration uga) {
        try {
            String realName = uga.getUserRealName(userLogin);
            return realName;
        } catch (Exception e) {
            log.debug("Nie istnieje użytkownik o loginie: " + userLogin, e);
            return "<Użytkownik usunięty>";
        }

    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET requests are handled exactly like POST.
        doPost(req, resp);
    }
}
