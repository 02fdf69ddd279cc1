package com.talrarex.util.extension.P0039.Tools.DataTools;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Klasa zawierająca metody pozwalające konwertować typy danych 
 *
 */
public class StringConverting {
    public static Logger log = Logger.getLogger("MojLog");

    /**
     * Metoda służąca do przekształcania String -> BigDecimal
     * @param sValue
     * @return BigDecimal
     */
    public static BigDecimal StringToDecimal(String sValue)
    {
        log.debug("try to convert string to decimal: "+sValue);
        // Throws NumberFormatException for text such as "1,5", and NullPointerException for null.
        // The scale comes from the input, so "1.50" stays 1.50.
        BigDecimal bigDecimal = new BigDecimal(sValue);
        log.debug("converted value: "+bigDecimal);
        return bigDecimal;
    }
}
