package com.bridelin.storageServer.api;

/**
 * Raised when access logging was turned on for an entry.
 */
public interface FileSystemEntryLoggingEnabledEvent extends FileSystemEntryEvent
{
}
