package com.bridelin.storageServer.api;

/**
 * Raised when an entry was deleted.
 */
public interface FileSystemEntryDeletedEvent extends FileSystemEntryEvent
{
    /**
     * Full path the deleted entry was moved to in the trash.
     */
    String getToTrashFullPath();
}
