package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.security.api.Principal;

/**
 * This class is used to sort principals in a list
 * Principals can be sorted either by ID, PRINCIPALID or DISPLAYNAME and either ASCENDING or DESCENDING
 *
 * ID is the internal principal ID
 * PRINCIPALID is an external identifier
 * DISPLAYNAME is the display name that people know the principal by
 */
public class PrincipalComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/PrincipalComparator.java#18 $");
    }//end of static block

    public static final String DISPLAYNAME = "DISPLAYNAME";
    public static final String PRINCIPALID = "PRINCIPALID";
    public static final String ID  = "ID";

    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";

    public PrincipalComparator(String p_languageCode, String p_sortMode, String p_order)
    {
        super(Principal.class);

        m_languageCode = p_languageCode;
        m_sortMode = p_sortMode;
        m_order = p_order;

        return ;
    }//end of constructor

    public int compare(Principal p_left, Principal p_right)
    {
        try
        {
            // Equal external IDs short-circuit to 0 whatever the sort mode. If the ID lookup
            // fails, the exception is dropped and the sort-field comparison decides.
            if (p_left.getPrincipalID().equals(p_right.getPrincipalID()))
            {
                return 0;
            }
        }catch(BridelinException l_xe1)
        {
            //This is a historical problem in the code that is so entrenched we won't fix it here.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe1);
        }

        String l_left = getSortField(p_left);
        String l_right = getSortField(p_right);

        //names differing only by case sort next to each other
        String l_caselessLeft = l_left.toLowerCase();
        String l_caselessRight = l_right.toLowerCase();

        //compares for equality without respect to case
        //we'll check the case only when they are not equal without respect to case
        if (l_caselessLeft.equals(l_caselessRight) == false)
        {
            l_left = l_caselessLeft;
            l_right = l_caselessRight;
        }

        int l_return = l_left.compareTo(l_right);

        // Only the exact DESCENDING string negates the sign; any other value keeps it.
        return (m_order.equals(DESCENDING) ? l_return * -1 : l_return);
    }//end of compare method

    private String getSortField(Principal p_principal)
    {
        // Any sort mode other than ID or PRINCIPALID falls back to the display name.
        if (m_sortMode.equals(ID))
        {
            try
            {
                return p_principal.getID();
            }catch(BridelinException l_xe)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
                // A lookup failure yields an empty string, which sorts the principal as the
                // smallest value before the order is applied.
                return "";
            }//end of catch block on getID call
        }
        else
        if (m_sortMode.equals(PRINCIPALID))
        {
            try
            {
                return p_principal.getPrincipalID();
            }catch(BridelinException l_xe2)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe2);
                return "";
            }//end of catch block on getPrincipalID call
        }
        else
        {//DISPLAYNAME
            try
            {
                return p_principal.getTranslatedDisplayName(m_languageCode);
            }catch(BridelinException l_xe3)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe3);
                return "";
            }//end of catch block on getTranslatedDisplayName call
        }//end of determination of what sort type to use
    }//end of getSortField method

    private String m_languageCode = "";
    private String m_sortMode = DISPLAYNAME;
    private String m_order = DESCENDING;

}//end of PrincipalComparator class
