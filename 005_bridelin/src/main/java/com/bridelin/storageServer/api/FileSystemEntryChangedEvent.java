package com.bridelin.storageServer.api;

/**
 * Raised when the content of an entry changed.
 */
public interface FileSystemEntryChangedEvent extends FileSystemEntryEvent
{
    int getVersion();
    long getSize();
    /**
     * A full path in the trash, kept apart from the entry's own path.
     */
    String getToTrashFullPath();
}
