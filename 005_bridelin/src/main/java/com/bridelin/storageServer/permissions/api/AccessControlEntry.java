package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;

/**
 * The permissions one principal has on a file system entry: read, write, delete and manage
 * permissions. Every setter checks that the caller may change permissions and saves at once.
 */
public interface AccessControlEntry
{
    /** The ID of the principal these permissions belong to. */
    public String getPrincipalID() throws BridelinException;

    /**
     * May the principal read the entry?
     */
    public boolean isReadable();

    /**
     * May the principal change the entry?
     */
    public boolean isWriteable();

    /**
     * May the principal delete the entry?
     */
    public boolean isDeleteable();

    /** May the principal change the permissions of the entry? */
    public boolean isPermissionable();

    /**
     * Like every setter, this checks that the caller may change permissions and saves at once. To
     * change several permissions in one step, use setAccessControlEntry.
     */
    public void setReadable(boolean p_readable) throws BridelinException;

    public void setWriteable(boolean p_writeable) throws BridelinException;

    public void setDeleteable(boolean p_deleteable) throws BridelinException;

    public void setPermissionable(boolean p_permissionable) throws BridelinException;

    /**
     * Set all four permissions at once; a null argument keeps the current value of that permission.
     */
    public void setAccessControlEntry(Boolean p_readable, Boolean p_writeable, Boolean p_deleteable, Boolean p_permissionable)
        throws BridelinException;
}
