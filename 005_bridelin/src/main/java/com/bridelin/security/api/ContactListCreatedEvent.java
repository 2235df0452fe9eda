package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a contact list is created.
 */
public interface ContactListCreatedEvent extends FileSystemEvent
{
    /**
     * Two IDs are carried: the contact list's own principal ID, then its owner's.
     */
    String getContactListPrincipalID();
    String getContactListOwnerPrincipalID();
    String getContactListDisplayName();
}
