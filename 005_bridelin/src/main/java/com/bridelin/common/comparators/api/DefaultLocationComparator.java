package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;

import java.text.Collator;
import java.util.Comparator;

import org.apache.commons.collections.comparators.NullComparator;

/**
 *
 * This comparator compares default location strings, with nulls sorted first.
 *
 */
public class DefaultLocationComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/DefaultLocationComparator.java#2 $");
    }//end of static block

    /**
     * Override the default constructor.
     */
    public DefaultLocationComparator()
    {
        // String.class makes the reflective lookup bind to compare(String, String) below.
        super(String.class);
    }

    /**
     * Null safe comparison of two strings that are DefaultLocation's.
     * @param p_location1 - first location
     * @param p_location2 - second location
     */
    public int compare(String p_location1, String p_location2)
    {
        // Nulls sort first (the false argument); non-null strings use default-locale collation.
        // Because the base compare rejects null arguments, the null handling here is reached only
        // if this method is called directly.
        Comparator l_comparator = new NullComparator(Collator.getInstance(), false);
        return l_comparator.compare(p_location1, p_location2);
    }
} // end class DefaultLocationComparator
