/*
 * Turns raw query results into lists of string maps keyed by column name.
 * convertColumnsObjectsToList builds an ordered map from column name to Hibernate type out of name
 * and type-name pairs. The three-argument convertDataObjectsToList uses that map to format each
 * cell by its type, while the two-argument version and convertDataToList only cast values to
 * String. A one-column result is read as a list of bare values rather than arrays.
 */
package com.talrarex.util.extension.P0039.Tools.DataTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.FloatType;
import org.hibernate.type.StringType;

public class ObjectToList {
    public static Logger log = Logger.getLogger(ObjectToList.class);

    public static LinkedHashMap<String, AbstractStandardBasicType> convertColumnsObjectsToList(List<Object[]> lList)
    {
        LinkedHashMap<String, AbstractStandardBasicType> hMap = new LinkedHashMap<String, AbstractStandardBasicType>();

        Iterator <Object[]> iter = lList.iterator();

        while(iter.hasNext())
        {
            Object[] obj = iter.next();
            Object o = null;

            // obj[0] is the column name and obj[1] the type name. Only String, Float and
            // BigDecimal are recognised, and any other name stores a null type for that column.
            if(obj[1].equals("String"))
            {
                o = StringType.INSTANCE;
            }
            if(obj[1].equals("Float"))
            {
                o = FloatType.INSTANCE;
            }
            if(obj[1].equals("BigDecimal"))
            {
                o = BigDecimalType.INSTANCE;
            }

            // The LinkedHashMap keeps the columns in input order, and a repeated name replaces the
            // type but keeps its first position.
            hMap.put((String) obj[0], (AbstractStandardBasicType) o);
        }

        return hMap;
    }


    public static List<Map<String, String>> convertDataObjectsToList(List<Object[]> lList, Object[] oColsName)
    {
        List<Map<String, String>> sList = new ArrayList<Map<String, String>>();

        int iColumns = oColsName.length;

        // With one column, each list element is a single value rather than an array, so it is read
        // as Object and converted with toString. Null elements are skipped and produce no row.
        if(iColumns == 1)
        {
            for(int i=0;i<lList.size();i++)
            {
                Map<String, String> hRow = new HashMap<String, String>();
                Object obj = lList.get(i);

                if(obj != null)
                {
                    hRow.put((String) oColsName[0], obj.toString());
                    sList.add(hRow);
                }               
            }
        }
        else
        {
            Iterator<Object[]> iter = lList.iterator();

            while(iter.hasNext())
            {
                Map<String, String> hRow = new HashMap<String, String>();
                Object[] obj = iter.next();

                for(int i=0;i<obj.length;i++)
                {
                    // Every cell must be a String or null, or a ClassCastException is thrown.
                    // Values map to names by index, so oColsName needs at least as many entries as
                    // each row.
                    String sVal = (String) obj[i];
                    hRow.put((String) oColsName[i], sVal);
                }
                sList.add(hRow);
            }
        }

        return sList;
    }

    public static List<Map<String, String>> convertDataObjectsToList(List<Object[]> lList, Object[] oColsName, LinkedHashMap<String, AbstractStandardBasicType> hmQueryIds)
    {
        List<Map<String, String>> sList = new ArrayList<Map<String, String>>();

        int iColumns = oColsName.length;

        String sTemp = "";

        if(iColumns == 1)
        {
            for(int i=0;i<lList.size();i++)
            {
                Map<String, String> hRow = new HashMap<String, String>();
                Object obj = lList.get(i);

                if(obj != null)
                {
                    // The type is looked up in hmQueryIds by column name, so every column needs a
                    // non-null entry there, or equals throws a NullPointerException.
                    AbstractStandardBasicType type = hmQueryIds.get(oColsName[0]);

                    if(type.equals(StringType.INSTANCE))
                    {
                        sTemp = obj.toString();
                    }
                    else if(type.equals(FloatType.INSTANCE))
                    {
                        // Float values are rounded half-up to two decimals from their exact binary
                        // value. For example, 12.345f is stored as 12.3450002..., so it gives
                        // "12.35".
                        double val = ((Number) obj).doubleValue();
                        BigDecimal bd = new BigDecimal(val);

                        bd = bd.setScale(2, bd.ROUND_HALF_UP);
                        sTemp = bd.toString();
                    }

                    hRow.put((String) oColsName[0], sTemp);
                    sList.add(hRow);
                }              
            }
        }
        else
        {
            Iterator<Object[]> iter = lList.iterator();

            while(iter.hasNext())
            {
                Map<String, String> hRow = new HashMap<String, String>();
                Object[] obj = iter.next();
                for(int i=0;i<obj.length;i++)
                {
                    AbstractStandardBasicType type = hmQueryIds.get(oColsName[i]);

                    if(type.equals(StringType.INSTANCE))
                    {
                        sTemp = (String) obj[i];
                    }
                    else if(type.equals(FloatType.INSTANCE))
                    {
                        double val = ((Float) obj[i]).floatValue();
                        BigDecimal bd = new BigDecimal(val);

                        bd = bd.setScale(2, bd.ROUND_HALF_UP);
                        sTemp = bd.toString();
                    }
                    else if(type.equals(BigDecimalType.INSTANCE))
                    {
                        // BigDecimal cells keep their own scale through toString, with no
                        // rounding.
                        sTemp = ((BigDecimal) obj[i]).toString();
                    }

                    hRow.put((String) oColsName[i], sTemp);
                }
                sList.add(hRow);
            }
        }

        return sList;
    }

    /**
     * Each element becomes its own one-entry row under oColsName, and elements must be Strings or
     * null.
     */
    public static List<Map<String, String>> convertDataToList(List<Object> lList, String oColsName)
    {
        List<Map<String, String>> sList = new ArrayList<Map<String, String>>();

        Iterator<Object> iter = lList.iterator();

        while(iter.hasNext())
        {
            Map<String, String> hRow = new HashMap<String, String>();
            Object obj = iter.next();
            String sVal = (String) obj;
            hRow.put(oColsName, sVal);
            sList.add(hRow);
        }

        return sList;
    }
}
