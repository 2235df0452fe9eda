package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

/**
 * Records the bytes requested and actually moved by one client read or write.
 */
public interface FileSystemBandwidthEvent extends FileSystemEvent
{
    String getFullPath();
    VirtualServer getVirtualServer();
    long getRequestBytes();
    /**
     * Actual bytes can differ from the requested bytes, so both are reported.
     */
    long getActualBytes();
    boolean isRead();
    boolean isRequest();
}
