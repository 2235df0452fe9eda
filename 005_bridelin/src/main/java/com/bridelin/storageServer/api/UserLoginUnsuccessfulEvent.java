package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

/**
 * Raised when a login attempt failed.
 */
public interface UserLoginUnsuccessfulEvent extends FileSystemEvent
{
    /**
     * User name of the failed attempt; no UserBase is offered here.
     */
    String getUserName();
    VirtualServer getVirtualServer();
    String getIpAddress();
}
