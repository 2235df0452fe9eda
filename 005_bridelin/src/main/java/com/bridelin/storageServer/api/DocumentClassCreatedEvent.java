package com.bridelin.storageServer.api;

/**
 * Raised when a document class was created.
 */
public interface DocumentClassCreatedEvent extends FileSystemEvent
{
}
