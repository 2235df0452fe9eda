package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.storageServer.api.classification.DocumentClass;

import java.text.Collator;
import java.util.Locale;

/**
 * @versioned
 */
public class DocumentClassComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/DocumentClassComparator.java#13 $");
    }//end of static block

    /**
     * Constants
     */
    public static final String ASCENDING = "ASCENDING";
    public static final String DESCENDING = "DESCENDING";

    /**
     * Constructor, which takes a sort order (ascending or descending)
     */
    public DocumentClassComparator(String p_sortOrder)
    {
        super(DocumentClass.class);
        // Uses the default-locale collator; the two-argument constructor fixes the locale instead.
        m_collator = Collator.getInstance();
        m_sortOrder = p_sortOrder;
    }

    /**
     * Constructor, which takes a sort order (ascending or descending)
     * and a locale to sort in
     */
    public DocumentClassComparator(String p_sortOrder, Locale p_locale)
    {
        super(DocumentClass.class);
        m_collator = Collator.getInstance(p_locale);
        m_sortOrder = p_sortOrder;
    }

    /**
     * This method compares the names of the specified DocumentClass objects in alphabetical order
     */
    public int compare(DocumentClass p_documentClass1, DocumentClass p_documentClass2)
    {
        int l_return = m_collator.compare(p_documentClass1.getName(), p_documentClass2.getName());
        // Only the exact DESCENDING string negates the collator result; every other value
        // returns it unchanged. A null sort order throws NullPointerException.
        return (m_sortOrder.equals(DESCENDING) ? l_return * -1 : l_return);
    }//end of compare(DocumentClass, DocumentClass)


    /**
     * Private member variables
     */
    private Collator m_collator = null;
    private String   m_sortOrder = null;

}//end of DocumentClassComparator class
