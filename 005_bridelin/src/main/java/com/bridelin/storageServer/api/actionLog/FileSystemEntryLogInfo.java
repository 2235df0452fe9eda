package com.bridelin.storageServer.api.actionLog;

/**
 * Identifies the file system entry an action was logged for, as it was when the action happened.
 */
public interface FileSystemEntryLogInfo
{
}
