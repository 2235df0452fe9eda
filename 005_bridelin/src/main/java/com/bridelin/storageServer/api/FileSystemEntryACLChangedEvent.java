package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/**
 * Raised when the access control list of an entry changed.
 */
public interface FileSystemEntryACLChangedEvent extends FileSystemEntryEvent
{
    /**
     * Only this getter throws. Every right comes as an old/new pair.
     */
    String getACLPrincipalID() throws BridelinException;
    boolean getOldReadable();
    boolean getOldWriteable();
    boolean getOldDeleteable();
    boolean getOldPermissionable();
    boolean getNewReadable();
    boolean getNewWriteable();
    boolean getNewDeleteable();
    boolean getNewPermissionable();
    /**
     * Child-inherit flags are kept apart from the entry's own rights, so either can change alone.
     */
    boolean getOldChildInheritReadable();
    boolean getOldChildInheritWriteable();
    boolean getOldChildInheritDeleteable();
    boolean getOldChildInheritPermissionable();
    boolean getNewChildInheritReadable();
    boolean getNewChildInheritWriteable();
    boolean getNewChildInheritDeleteable();
    boolean getNewChildInheritPermissionable();
}
