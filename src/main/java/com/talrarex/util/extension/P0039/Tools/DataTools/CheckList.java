/*
 * Builds a list holding size copies of sValue, so getList(3, "NIE") gives [NIE, NIE, NIE]. A size
 * of zero or less gives an empty list.
 */
package com.talrarex.util.extension.P0039.Tools.DataTools;

import java.util.ArrayList;
import java.util.List;

public class CheckList {
	public static List<String> getList(int size, String sValue)
    {
        List<String> lList = new ArrayList<>();

        for (int i = 0; i<size; i++)
        {
            lList.add(sValue);
        }
        return lList;
    }
}
