package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;
import java.sql.Timestamp;

/**
 * Raised when a private group is changed.
 */
public interface PrivateGroupChangedEvent extends FileSystemEvent
{
    String getPrivateGroupPrincipalID();
    String getPrivateGroupDisplayName();
    Principal[] getPrivateGroupMembersBefore();
    Principal[] getPrivateGroupMembersAfter();
    /**
     * Password and expiration come in before/after pairs like the members. ID and display name
     * have only one value.
     */
    String getPrivateGroupPasswordBefore();
    String getPrivateGroupPasswordAfter();
    Timestamp getPrivateGroupExpirationBefore();
    Timestamp getPrivateGroupExpirationAfter();
}
