package com.bridelin.storageServer.api;

/**
 * Raised when an entry was created.
 */
public interface FileSystemEntryCreatedEvent extends FileSystemEntryEvent
{
    /**
     * Size of the created entry, captured when the event was made.
     */
    long getSize();
    boolean isChildOfCreatedEntry();
}
