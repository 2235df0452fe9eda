package com.bridelin.common.comparators.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.AbstractComparator;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;

/**
 * @versioned
 */
public class AccessControlEntryComparator extends AbstractComparator
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/comparators/api/AccessControlEntryComparator.java#19 $");
    }//end of static block


    public AccessControlEntryComparator(String p_languageCode)
    {
        super(AccessControlEntry.class);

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
    public int compare(AccessControlEntry p_left, AccessControlEntry p_right) throws BridelinException
    {

        String l_left = p_left.getPrincipalID();
        String l_right = p_right.getPrincipalID();

        // Same principal ID yields 0 before any special-case ranking is applied.
        if (l_left.equals(l_right))
        {
            return 0;
        }

        // Fixed precedence: OWNER@PUBLIC, then AUTHENTICATED@PUBLIC, then ALL_PRINCIPALS@PUBLIC,
        // then everything else. The left checks come before the right checks at each tier, so this
        // order must be kept.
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

        // Runs a principal lookup per comparison, so sorting n entries performs O(n log n)
        // lookups.
        Principal l_leftPrincipal = PrincipalManager.findPrincipal(l_left);
        Principal l_rightPrincipal = PrincipalManager.findPrincipal(l_right);

        // An unknown principal gets an empty display name and therefore sorts before every named
        // principal.
        String l_leftDisplay = l_leftPrincipal == null ? "" : l_leftPrincipal.getTranslatedDisplayName(m_languageCode);
        String l_rightDisplay = l_rightPrincipal == null ? "" : l_rightPrincipal.getTranslatedDisplayName(m_languageCode);

        return l_leftDisplay.compareTo(l_rightDisplay);
    }//end of compare method

    private String m_languageCode = "";
}
