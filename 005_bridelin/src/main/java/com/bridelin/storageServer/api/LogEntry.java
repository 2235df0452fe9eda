package com.bridelin.storageServer.api;

/**
 * One row of the access log of a file: who did what to which version, and when.
 */
public interface LogEntry
{
}
