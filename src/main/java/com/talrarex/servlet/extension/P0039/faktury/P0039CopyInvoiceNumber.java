/*
 * Copies the "param" request value into an ajaxtags XML response under the item name given by
 * "destination", so a client-side element can be filled with it. GET requests are accepted but
 * write nothing.
 */
package com.talrarex.servlet.extension.P0039.faktury;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0039CopyInvoiceNumber extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(P0039CopyInvoiceNumber.class);

    @Override
    public void destroy() {
        super.destroy();
    }    

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            PrintWriter printWriter = null;
            AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
            String sPelnyNumerFaktury = request.getParameter("param");
            
            //Element, w którym mają być wygenerowane dane
            String sDestination = request.getParameter("destination");
            // The destination element id becomes the item name and the param value its content; a
            // missing parameter reaches the builder as null.
            ajaxXmlBuilder.addItem(sDestination, sPelnyNumerFaktury);

            response.setContentType("text/xml");
            printWriter = response.getWriter();
            String sAjaxResponse = ajaxXmlBuilder.toString();

            printWriter.print(sAjaxResponse);

        } catch (Exception e) {
            // Any failure, including one from getWriter, is only logged, so the client may receive
            // an empty response.
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void init()
            throws ServletException {
    }
}
