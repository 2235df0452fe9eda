package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a contact list is changed.
 */
public interface ContactListChangedEvent extends FileSystemEvent
{
    String getContactListPrincipalID();
    String getContactListDisplayName();
    /**
     * Members before and after the change. Compare them to find who was added or removed.
     */
    Principal[] getContactListMembersBefore();
    Principal[] getContactListMembersAfter();
}
