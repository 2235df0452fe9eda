package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a contact list is deleted.
 */
public interface ContactListDeletedEvent extends FileSystemEvent
{
    String getContactListPrincipalID();
    String getContactListOwnerPrincipalID();
    String getContactListDisplayName();
    /**
     * The members the list had, carried along with its ID and owner.
     */
    Principal[] getContactListMembers();
}
