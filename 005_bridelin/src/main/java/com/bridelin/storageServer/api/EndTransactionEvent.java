package com.bridelin.storageServer.api;

/**
 * Raised when a transaction is about to end.
 */
public interface EndTransactionEvent extends FileSystemEvent
{
}
