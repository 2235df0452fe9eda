package com.bridelin.storageServer.permissions.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * The permissions of one principal on a directory, together with the permissions its new children
 * inherit.
 */
public interface DirectoryAccessControlEntry extends AccessControlEntry
{
    /**
     * What new children inherit is kept apart from the directory's own permissions, which come
     * from AccessControlEntry.
     */
    public boolean isChildInheritReadable();

    public boolean isChildInheritWriteable();

    public boolean isChildInheritDeleteable();

    public boolean isChildInheritPermissionable();

    /**
     * Each setter changes one inherited permission and saves at once. To set several together, or
     * to apply them to the entries below, use setAccessControlEntry with p_bRecursive.
     */
    public void setChildInheritReadable(boolean p_childInheritReadable) throws BridelinException;

    public void setChildInheritWriteable(boolean p_childInheritWriteable) throws BridelinException;

    public void setChildInheritDeleteable(boolean p_childInheritDeleteable) throws BridelinException;

    public void setChildInheritPermissionable(boolean p_childInheritPermissionable) throws BridelinException;

    /**
     * Set the permissions and the inherited permissions; a null argument keeps the current value.
     *
     * @param p_bRecursive also apply the changes to the entries below the directory
     * @return the entries below the directory whose permissions could not be changed
     */
    public FileSystemEntry[] setAccessControlEntry(boolean p_bRecursive, Boolean p_readable, Boolean p_writeable,
        Boolean p_deleteable, Boolean p_permissionable, Boolean p_childInheritReadable, Boolean p_childInheritWriteable,
        Boolean p_childInheritDeleteable, Boolean p_childInheritPermissionable)
        throws BridelinException;
}
