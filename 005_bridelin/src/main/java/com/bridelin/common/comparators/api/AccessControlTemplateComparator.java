package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.storageServer.permissions.api.AccessControlTemplate;

import java.text.Collator;
import java.util.Locale;

/**
 * @versioned
 */
public class AccessControlTemplateComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/AccessControlTemplateComparator.java#13 $");
    }//end of static block

    /**
     * Constants
     */
    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";

    /**
     * Constructor, which takes a sort order (ascending or descending)
     */
    public AccessControlTemplateComparator(String p_sortOrder)
    {
        super(AccessControlTemplate.class);
        // Uses the default-locale collator; the two-argument constructor fixes the locale instead.
        m_collator = Collator.getInstance();
        m_sortOrder = p_sortOrder;
    }

    /**
     * Constructor, which takes a sort order (ascending or descending)
     * and a locale to sort in
     */
    public AccessControlTemplateComparator(String p_sortOrder, Locale p_locale)
    {
        super(AccessControlTemplate.class);
        m_collator = Collator.getInstance(p_locale);
        m_sortOrder = p_sortOrder;
    }

    /**
     * This method compares the names of the specified AccessControlTemplate in alphabetical order
     */
    public int compare(AccessControlTemplate p_template1, AccessControlTemplate p_template2)
    {
        int l_return = m_collator.compare(p_template1.getName(), p_template2.getName());
        // A sort order that is neither constant, including any value other than exactly
        // DESCENDING, takes the unnegated branch. A null sort order throws NullPointerException
        // here.
        return (m_sortOrder.equals(DESCENDING) ? l_return * -1 : l_return);
    }//end of compare(AccessControlTemplate, AccessControlTemplate)


    /**
     * Private member variables
     */
    private Collator m_collator = null;
    private String   m_sortOrder = null;

}//end of AccessControlTemplateComparator class
