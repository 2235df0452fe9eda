package com.bridelin.storageServer.api;

/**
 * Raised when the document class of an entry changed.
 */
public interface FileSystemEntryClassificationChangedEvent extends FileSystemEntryEvent
{
}
