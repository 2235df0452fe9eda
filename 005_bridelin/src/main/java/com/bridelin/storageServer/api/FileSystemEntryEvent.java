package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

/**
 * An event about one file system entry; the entry details are captured when the event is made.
 */
public interface FileSystemEntryEvent extends FileSystemEvent
{
    VirtualServer getVirtualServer();
    String getFileSystemEntryName();
    String getEntryID();
    /**
     * Whether access logging was on for the entry when the event was made.
     */
    boolean isAccessLogEnabled();
    String getOwnerPrincipalID();
}
