package com.bridelin.storageServer.api;

/**
 * Raised when an entry was copied.
 */
public interface FileSystemEntryCopiedEvent extends FileSystemEntryEvent
{
    long getSize();
    int getVersion();
    /**
     * The target is given as a server and a path, so the copy may be on another server.
     */
    String getTargetServer();
    String getTargetPath();
}
