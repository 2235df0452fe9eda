package com.bridelin.storageServer.api;

/**
 * An event about one property of a file system entry.
 */
public interface FileSystemEntryPropertyEvent extends FileSystemEntryEvent
{
    /**
     * Namespace and name together identify the property this event is about.
     */
    String getPropertyNamespace();
    String getPropertyName();
}
