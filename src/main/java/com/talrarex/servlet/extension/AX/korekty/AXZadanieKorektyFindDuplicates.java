/*
 * Answers an AJAX check for other workflow processes of definition ax_zadkor that share an invoice
 * number and a payer number with a given process. doPost reads three request parameters and passes
 * them to FindOtherProcesses, which searches the process indexes and loads each match's context.
 * doPost then writes an XML reply with the match count and the entry dates of at most three
 * matches. doGet only prints a fixed HTML page.
 */
package com.talrarex.servlet.extension.AX.korekty;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class AXZadanieKorektyFindDuplicates extends HttpServlet {

    public static Logger log = Logger.getLogger(AXZadanieKorektyFindDuplicates.class);

    public void destroy() {
        super.destroy();
    }

    /**
     * Returns a static HTML page naming the servlet class; it ignores the request parameters and
     * runs no search.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html");
        final PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        out.println("<HTML>");
        out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
        out.println("  <BODY>");
        out.print("    This is ");
        out.print(this.getClass());
        out.println(", using the POST method");
        out.println("  </BODY>");
        out.println("</HTML>");
        out.flush();
        out.close();
    }

    /**
     * Method called when POST request is sent
     */
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        PrintWriter printWriter = null;
        AjaxXmlBuilder ajaxXmlBuilder;
        ajaxXmlBuilder = new AjaxXmlBuilder();
        // param is the id of the process being checked, param1 the invoice number and param2 the
        // payer number; the last two become the search indexes.
        final String processId = request.getParameter("param");
        final String numerFaktury = request.getParameter("param1");
        final String numerOdbiorcy = request.getParameter("param2");

        try {
            List<Map<String, String>> otherProcesses = FindOtherProcesses("ax_zadkor", processId, numerFaktury, numerOdbiorcy);
            if (otherProcesses != null && otherProcesses.size() != 0) {
                // ilosc carries the full match count, while the message below lists at most three,
                // so a reply can show 5 with only three lines.
                ajaxXmlBuilder.addItem("ilosc", String.valueOf(otherProcesses.size()));

                int ilosc = 0;
                if (otherProcesses.size() >= 3) {
                    ilosc = 3;
                } else {
                    ilosc = otherProcesses.size();
                }

                String temp = "";
                for (int i = 0; i < ilosc; i++) {
                    Map<String, String> process = otherProcesses.get(i);
                    String data = process.get("zo_data_wprowadzenia");
                    if (i > 0) {
                        temp = temp.concat("\n");
                    }
                    // Lines read like "1 ) Data wprowadzenia: <date>" and are joined by newlines;
                    // a match with no entry date in its context gives null here, and concat then
                    // throws, which sends control to the catch.
                    temp = temp.concat(String.valueOf(i + 1)).concat(" ) " + "Data wprowadzenia: ").concat(data);
                }
                ajaxXmlBuilder.addItem("message", temp);

            } else {
                ajaxXmlBuilder.addItem("ilosc", "0");
            }

        } catch (Exception e) {
            // On any failure the builder is replaced with an empty one; the return still runs the
            // finally block, so the client gets the empty builder's XML instead of a partial
            // reply.
            log.error(e.getMessage(), e);
            ajaxXmlBuilder = new AjaxXmlBuilder();
            return;
        } finally {
            response.setContentType("text/xml");
            printWriter = response.getWriter();
            final String sAjaxResponse = ajaxXmlBuilder.toString();
            printWriter.print(sAjaxResponse);
        }
    }

    /**
     * Finds other processes of the given definition with the same invoice and
     * payer numbers, excluding the given process.
     */
    private List<Map<String, String>> FindOtherProcesses(
            String processDefId, String processId, String numerFaktury, String numerOdbiorcy) throws Exception {
        log.debug("processId: " + processId);
        ProcessService ps = ServiceFactory.getProcessService();
        ProcessFinder pf = FinderFactory.getProcessFinder();

        Map<String, Object> hmAdSearchVar = new HashMap<String, Object>();

        hmAdSearchVar.put("zo_numer_faktury", numerFaktury);
        hmAdSearchVar.put("zo_numer_platnika_sap", numerOdbiorcy);

        // The finder returns the ids of processes of this definition whose indexed variables match
        // both values.
        List<String> processes = pf.findProcessIdsByIndexes(processDefId, hmAdSearchVar);
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        for (String proc_id : processes) {
            // Skips the checked process so it is not reported as its own duplicate; a null
            // processId makes compareTo throw once any id is found.
            if (proc_id.compareTo(processId) == 0 || results.contains(proc_id)) {
                continue;
            }
            com.valdador.pwfl.workflow.process.Process process = ps.getProcess(proc_id, new String[0]);
            Map<String, Object> ctx = ps.getProcessContext(proc_id);

            Map<String, String> oneResult = new HashMap<String, String>();

            oneResult.put("processId", process.getProcessId());
            // Only the process id and the entry date are kept for each match; the date is cast to
            // String from the context map.
            oneResult.put("zo_data_wprowadzenia", (String) ctx.get("zo_data_wprowadzenia"));
            results.add(oneResult);
            log.debug("dodawany processid: " + proc_id);
        }
        return results;
    }
}
