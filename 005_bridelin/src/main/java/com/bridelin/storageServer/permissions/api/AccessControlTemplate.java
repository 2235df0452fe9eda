package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * A named set of permissions for principals that can be applied to file system entries.
 */
public interface AccessControlTemplate
{
    /**
     * The name of the template.
     */
    public String getName();

    public String getDescription();

    /**
     * The context identifies the caller making the change.
     */
    public void setDescription(String p_description, Context p_context) throws BridelinException;

    /**
     * The permissions the template gives, one entry for each principal added with
     * addAccessControlTemplateEntry.
     */
    public AccessControlTemplateEntry[] getAccessControlTemplateEntries();

    /**
     * Add the permissions of a principal to the template.
     */
    public void addAccessControlTemplateEntry(String p_principalID, boolean p_read, boolean p_write, boolean p_delete,
        boolean p_permissions, Context p_context) throws BridelinException;
}
