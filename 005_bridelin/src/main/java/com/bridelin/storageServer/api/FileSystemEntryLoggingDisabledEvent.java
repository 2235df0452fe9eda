package com.bridelin.storageServer.api;

/**
 * Raised when access logging was turned off for an entry.
 */
public interface FileSystemEntryLoggingDisabledEvent extends FileSystemEntryEvent
{
}
