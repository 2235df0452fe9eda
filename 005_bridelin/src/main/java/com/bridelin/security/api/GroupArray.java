package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * GroupArray is a subclass of {@link PrincipalArray} and allows in the most basic sense for
 * different integrations with Bridelin to have consistency in how they return principals
 * to the {@link PrincipalManager}.  It extends the functionality of the
 * {@link PrincipalArray} by providing a means to maintain {@link Group} objects.
 */
public class GroupArray extends PrincipalArray
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/GroupArray.java#1 $");
    }

    /**
     * Constructor. Creates an empty array whose query was not stopped.
     */
    public GroupArray()
    {
        m_principals = new Group[0];
        // The array is empty and, for an empty array, marked as not stopped.
        m_wasQueryStopped = false;
    }

    /**
     * Constructor. Wraps the given groups and query state.
     */
    public GroupArray(Group[] p_groups, boolean p_wasQueryStopped)
    {
        // The passed array is used as is, not copied.
        m_principals = p_groups;
        m_wasQueryStopped = p_wasQueryStopped;
    }

    /**
     * Returns the groups held by this array.
     */
    public Group[] getGroups()
    {
        // The cast succeeds only because both constructors and mergeGroups store a Group array.
        return (Group[]) m_principals;
    }

    /**
     * Merges the groups of the given array into this one, dropping duplicates.
     */
    public void mergeGroups( GroupArray p_array )
    {

        // A null or empty argument leaves both the groups and the stopped flag unchanged.
        if( p_array != null && p_array.getGroups().length > 0 )
        {
            Group[] l_groups = p_array.getGroups();
            // Duplicates are found through the principals' equals and hashCode. Order is not kept
            // after a merge.
            Set<Principal> l_groupSet = new HashSet<Principal>(Arrays.asList(m_principals));

            l_groupSet.addAll(Arrays.asList(l_groups));

            Group[] l_all = new Group[l_groupSet.size()];

            l_groupSet.toArray(l_all);

            m_principals = l_all;

            // The merged result counts as stopped if either source query was stopped.
            m_wasQueryStopped |= p_array.wasQueryStopped();
        }
    }
}
