/*
 * Reads every row of the pm_cust_v_wygasniecie_umowy view and e-mails a reminder, built from an
 * HTML template, to the login in osoba_odpowiedzialna for each row. The @id_umowy@ and @link@
 * values for each e-mail come from that row. The public entry point only delegates to the private
 * worker, which runs the query, loops over the rows and calls SendTemplateEmail once per row.
 */
package com.talrarex.util.extension.P0039.umowy;

import com.talrarex.util.extension.SendTemplateEmail;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.type.StandardBasicTypes;

public class P0039PowiadomOWygasnieciuUmowy
{
    private static Logger log = Logger.getLogger(P0039PowiadomOWygasnieciuUmowy.class);

    /*
     * Powiadomienie do osoby odpowiedzialnej za umowę, że niedługo wygaśnie.
     */
    
    public static void powiadomOUmowie()
    {
    	przypomnienieOWygasnieciuUmowy();
    }
    
    
    /**
     * No filter or parameters are added here, so which contracts get a reminder depends wholly on
     * the rows the view returns.
     */
    private static void przypomnienieOWygasnieciuUmowy()
    {
    	String sQuery = "SELECT id_umowy, processId, osoba_odpowiedzialna, link from pm_cust_v_wygasniecie_umowy";
        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("id_umowy",StandardBasicTypes.STRING);
        builder.addScalar("processId",StandardBasicTypes.STRING);
        builder.addScalar("osoba_odpowiedzialna",StandardBasicTypes.STRING);
        builder.addScalar("link",StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<String, Object>();

        builder.setParameters(hmWhereCondition);
        SQLFinder finder = FinderFactory.getSQLFinder();

        // The query runs before the try block, so an exception from find reaches the caller
        // instead of being logged here.
        List<Map<String, Object>> listOfMaps = finder.find(builder);
        try {
            log.debug("Znaleziono "+listOfMaps.size()+" umow do wygasniecia.");
            if(listOfMaps.size() != 0)
            {

                for(int i=0; i < listOfMaps.size(); i++)
                {
                    Map<String, Object> mapOfData = listOfMaps.get(i);
                    // Each row has its own try, so a failed send or a bad cast for one contract is
                    // logged and the remaining rows are still processed.
                    try {
                        String idUmowy = (String) mapOfData.get("id_umowy");
                        String osobaOdpowiedzialna = (String) mapOfData.get("osoba_odpowiedzialna");
                        String link = (String) mapOfData.get("link");
                    
                        HashMap<String, String> putInTemplateMap = new HashMap<String, String>();
                        putInTemplateMap.put("@id_umowy@", idUmowy);
                        putInTemplateMap.put("@link@", link);
                    
                        log.debug("wysylam powiadomienie o wygasnieciu umowy o nr " + idUmowy + " do osoby " + osobaOdpowiedzialna);
                        // The template path comes from the Shark property
                        // przypomnienie_umowa_szablon, and the fixed path given here is used only
                        // when that property is not set. The subject carries the same @id_umowy@
                        // token as the template map.
                        SendTemplateEmail.Send(osobaOdpowiedzialna,Shark.getInstance().getProperties().getProperty("przypomnienie_umowa_szablon", "e:\\plusmpm\\Szablony\\przypomnienie_umowa.html"),"Przypomnienie o wygasającej umowie @id_umowy@",putInTemplateMap);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            else
            {
            	log.debug("Brak umów do wygasniecia");
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    
    
}
