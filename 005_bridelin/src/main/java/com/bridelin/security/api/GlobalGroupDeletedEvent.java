package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a global group is deleted.
 */
public interface GlobalGroupDeletedEvent extends FileSystemEvent
{
    String getGlobalGroupPrincipalID();
    String getGlobalGroupName();
    String getGlobalGroupLocation();
    String getGlobalGroupDescription();
    /**
     * Unlike the created event, this one carries the group's members.
     */
    Principal[] getGlobalGroupMembers();
}
