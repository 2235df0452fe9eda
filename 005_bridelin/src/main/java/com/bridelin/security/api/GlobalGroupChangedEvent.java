package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a global group is changed.
 */
public interface GlobalGroupChangedEvent extends FileSystemEvent
{
    /**
     * The principal ID and location have no before/after pair. Name, description and members do.
     */
    String getGlobalGroupPrincipalID();
    String getGlobalGroupLocation();
    String getGlobalGroupNameBefore();
    String getGlobalGroupNameAfter();
    String getGlobalGroupDescriptionBefore();
    String getGlobalGroupDescriptionAfter();
    Principal[] getGlobalGroupMembersBefore();
    Principal[] getGlobalGroupMembersAfter();
}
