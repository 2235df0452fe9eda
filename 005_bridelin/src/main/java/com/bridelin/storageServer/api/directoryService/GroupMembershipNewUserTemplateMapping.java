/*
 * Pairs a group-membership value with a new user template and keeps a separate integer, which is
 * what gets written as the database value. Equality and hashing use only the string value held by
 * the superclass, so two mappings with the same value but different templates, ids or internal
 * values count as equal.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.directoryService.NewUserTemplateMappingImpl;

/**
 * Maps a group membership to a new user template.
 */
public class GroupMembershipNewUserTemplateMapping extends NewUserTemplateMappingImpl
{

    /**
     * Integer form of the mapping that is stored in the database; it is assigned only in the
     * constructor.
     */
    private int m_internalValue;

    /**
     * Compares the value of the mapping.
     */
    @Override
    public boolean equals(Object p_obj)
    {
        if (p_obj instanceof GroupMembershipNewUserTemplateMapping)
        {
            GroupMembershipNewUserTemplateMapping l_mapping = (GroupMembershipNewUserTemplateMapping) p_obj;
            if (l_mapping.getValue().equals(getValue()))
                return true;
        }
        return false;
    }

    /**
     * Returns the hash code of the value.
     */
    @Override
    public int hashCode()
    {
        return getValue().hashCode();
    }

    protected GroupMembershipNewUserTemplateMapping(String p_value, int p_internalValue, NewUserTemplate p_template,
            int p_id)
    {
        super(p_value, p_template, p_id);
        m_internalValue = p_internalValue;
    }

    /**
     * Gives the integer as decimal text, so 7 becomes "7"; the string value passed to super plays
     * no part here.
     */
    @Override
    protected String internalGetDBValue()
    {
        // no need to modify it here.
        return String.valueOf(m_internalValue);
    }

    static
    {
        ClassVersionCache
                .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/GroupMembershipNewUserTemplateMapping.java#17 $");
    }
}
