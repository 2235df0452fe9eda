package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;

/**
 * The permissions an access control template gives one principal.
 */
public interface AccessControlTemplateEntry
{
    /**
     * The ID of the principal this template entry gives the permissions to.
     */
    public String getPrincipalID() throws BridelinException;

    public boolean isReadable();

    public boolean isWriteable();

    public boolean isDeleteable();

    public boolean isPermissionable();
}
