/*
 * Joins strings with a separator and doubles each single quote, so ["a", "O'Neil"] with "," gives
 * "a,O''Neil". The trailing separator is cut off by its length, and an empty list gives an empty
 * string.
 */
package com.talrarex.util.extension.P0039.Tools.DataTools;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ListToString {
    public static Logger log = Logger.getLogger(ListToString.class);
	public static String convertListToString(List<String> lList, String sSeparator)
    {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = lList.iterator();
        while (iter.hasNext())
        {
            sb.append(iter.next().replace("'", "''"));
            sb.append(sSeparator);
        }
        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - sSeparator.length());
        }
        log.debug("convertListToString result: "+sb.toString());
        return sb.toString();
    }
}
