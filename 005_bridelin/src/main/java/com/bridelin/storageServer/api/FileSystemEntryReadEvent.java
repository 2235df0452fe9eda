package com.bridelin.storageServer.api;

/**
 * Raised when an entry was read.
 */
public interface FileSystemEntryReadEvent extends FileSystemEntryEvent
{
    long getSize();
    /**
     * Version of the entry that was read.
     */
    int getVersion();
}
