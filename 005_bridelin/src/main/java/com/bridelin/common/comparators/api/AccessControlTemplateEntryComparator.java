package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.permissions.api.AccessControlTemplateEntry;

/**
 * @versioned
 */
public class AccessControlTemplateEntryComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/AccessControlTemplateEntryComparator.java#15 $");
    }//end of static block


    public AccessControlTemplateEntryComparator(String p_languageCode)
    {
        super(AccessControlTemplateEntry.class);

        m_languageCode = p_languageCode;

        return ;
    }//end of constructor


    /**
     *
     * This method is intended to assist the sorting of access control lists for display to
     * the user.  This will result in the owner principal being the first one to be displayed,
     * followed by the special AUTHENTICATED@PUBLIC principal, and ALL_PRINCIPALS@PUBLIC.  All other
     * entries will be sorted by their display names.
     *
     */
    public int compare(AccessControlTemplateEntry p_left, AccessControlTemplateEntry p_right) throws BridelinException
    {

        // Same tier ordering as AccessControlEntryComparator. A null principal ID throws
        // NullPointerException.
        String l_left = p_left.getPrincipalID();
        String l_right = p_right.getPrincipalID();

        if (l_left.equals(l_right))
        {
            return 0;
        }

        // OWNER@PUBLIC ranks first, then AUTHENTICATED@PUBLIC, then ALL_PRINCIPALS@PUBLIC.
        // Checking left before right at each tier keeps the result antisymmetric.
        if (l_left.equals("OWNER@PUBLIC"))
        {
            return -1;
        }
        if (l_right.equals("OWNER@PUBLIC"))
        {
            return 1;
        }

        if (l_left.equals("AUTHENTICATED@PUBLIC"))
        {
            return -1;
        }
        if (l_right.equals("AUTHENTICATED@PUBLIC"))
        {
            return 1;
        }

        if (l_left.equals("ALL_PRINCIPALS@PUBLIC"))
        {
            return -1;
        }
        if (l_right.equals("ALL_PRINCIPALS@PUBLIC"))
        {
            return 1;
        }

        // Display names come from a lookup on every comparison, which is costly for large lists.
        Principal l_leftPrincipal = PrincipalManager.findPrincipal(l_left);
        Principal l_rightPrincipal = PrincipalManager.findPrincipal(l_right);

        // Missing principals compare as an empty string and sort ahead of named ones.
        String l_leftDisplay = l_leftPrincipal == null ? "" : l_leftPrincipal.getTranslatedDisplayName(m_languageCode);
        String l_rightDisplay = l_rightPrincipal == null ? "" : l_rightPrincipal.getTranslatedDisplayName(m_languageCode);

        return l_leftDisplay.compareTo(l_rightDisplay);
    }//end of compare method

    private String m_languageCode = "";

}
