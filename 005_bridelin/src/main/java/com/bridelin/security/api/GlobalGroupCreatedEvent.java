package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a global group is created.
 */
public interface GlobalGroupCreatedEvent extends FileSystemEvent
{
    /**
     * The group is given by ID, name, location and description. No members are carried.
     */
    String getGlobalGroupPrincipalID();
    String getGlobalGroupName();
    String getGlobalGroupLocation();
    String getGlobalGroupDescription();
}
