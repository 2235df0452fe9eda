package com.bridelin.storageServer.api;

/**
 * Raised when an entry was moved or renamed.
 */
public interface FileSystemEntryMovedEvent extends FileSystemEntryEvent
{
    /**
     * The name of the entry after the move or rename.
     */
    String getToName();
    boolean isChildOfMovedEntry();
}
