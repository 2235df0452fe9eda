package com.bridelin.storageServer.api;

/**
 * Raised when a document class was deleted.
 */
public interface DocumentClassDeletedEvent extends FileSystemEvent
{
}
