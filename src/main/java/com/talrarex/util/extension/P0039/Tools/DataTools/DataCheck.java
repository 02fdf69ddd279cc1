package com.talrarex.util.extension.P0039.Tools.DataTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * Each check returns an empty string when the value passes, and otherwise the message text that
 * CommentsMethods.getComments finds for its key.
 */
public class DataCheck {
    public static Logger log = Logger.getLogger("MojLog");

    /**
     * Metoda przyjmuje wartość typu String i sprawdza, czy jej wartość nie wynosi null (nie została ustawiona)
     * @param sValue
     * @return Komunikat błędu lub zwraca pusty String
     */

    public static String isValidString(String sValue)
    {
        log.debug("string value: "+sValue);

        if(sValue == null)
        {
            return CommentsMethods.getComments("m_dc_004");
        }

        return "";
    }

    /**
     * Metoda zajmuje się walidowaniem daty pod względem uznawalności jaką powinna posiadać
     * @param inDate
     * @param sPattern
     * @return String
     */
    public static String isValidDate(String inDate, String sPattern)
    {
        String sTemp = "";

        if (sPattern == null){
            sTemp = CommentsMethods.getComments("m_dc_001");
            return sTemp;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern);

        // inDate must not be null. The length must equal the pattern length, e.g. "yyyy-MM-dd"
        // needs exactly 10 characters, because parse may accept a valid prefix and ignore the
        // rest.
        if (inDate.trim().length() != dateFormat.toPattern().length()){
            sTemp = CommentsMethods.getComments("m_dc_002");
            return sTemp;}
        // Non-lenient parsing makes out-of-range values such as month 13 fail instead of rolling
        // over.
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(inDate.trim());
        }
        catch (ParseException pe) {
            sTemp = CommentsMethods.getComments("m_dc_003");
            return sTemp;
        }

        return "";
    }

    /**
     * Metoda odpowiada za walidowanie, czy podana wartość może być liczbą
     * @param sValue
     * @return String
     */
    public static String isValidNumber(String sValue)
    {
        try{
            // Accepts forms like "1e3", "NaN" and surrounding whitespace. A null value fails and
            // returns the message.
            Double.parseDouble(sValue);
        }
        catch (Exception e)
        {
            String sTemp = CommentsMethods.getComments("m_dc_005");
            return sTemp;
        }
        return "";
    }

    public static String isValidInteger(String sValue)
    {
        try
        {
            // Values outside int range fail, e.g. "3000000000". So do decimals such as "1.0" and
            // null.
            Integer.parseInt(sValue);
        }
        catch (Exception e)
        {
            String sTemp = CommentsMethods.getComments("m_dc_006");
            return sTemp;
        }
        return "";
    }
}
