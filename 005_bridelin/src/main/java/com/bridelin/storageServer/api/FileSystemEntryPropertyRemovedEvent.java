package com.bridelin.storageServer.api;

/**
 * Raised when a property of an entry was removed.
 */
public interface FileSystemEntryPropertyRemovedEvent extends FileSystemEntryPropertyEvent
{
}
