package com.bridelin.storageServer.api;

/**
 * Raised when a property of an entry was added.
 */
public interface FileSystemEntryPropertyAddedEvent extends FileSystemEntryPropertyEvent
{
    /**
     * Value of the added property, captured when the event was made.
     */
    String getPropertyValue();
}
