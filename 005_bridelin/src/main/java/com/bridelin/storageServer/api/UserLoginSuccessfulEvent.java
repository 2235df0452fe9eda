package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.UserBase;

/**
 * Raised when a user logged in.
 */
public interface UserLoginSuccessfulEvent extends FileSystemEvent
{
    UserBase getUser();
    /**
     * Unlike the other getters here, this one declares BridelinException.
     */
    String getUsername() throws BridelinException;
    VirtualServer getVirtualServer();
    String getIpAddress();
    /**
     * Whether this login is to be audited.
     */
    boolean getLoginShouldBeAudited();
}
