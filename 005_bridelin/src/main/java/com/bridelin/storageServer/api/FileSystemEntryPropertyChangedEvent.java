package com.bridelin.storageServer.api;

/**
 * Raised when a property of an entry was changed.
 */
public interface FileSystemEntryPropertyChangedEvent extends FileSystemEntryPropertyEvent
{
    /**
     * Value of the changed property, captured when the event was made.
     */
    String getPropertyValue();
}
