package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;
import java.sql.Timestamp;

/**
 * Raised when a private group is created.
 */
public interface PrivateGroupCreatedEvent extends FileSystemEvent
{
    String getPrivateGroupPrincipalID();
    String getPrivateGroupOwnerPrincipalID();
    String getPrivateGroupDisplayName();
    /**
     * Besides its principal ID, a private group carries a key, a short ID and a password.
     */
    String getPrivateGroupKey();
    String getPrivateGroupShortID();
    String getPrivateGroupPassword();
    Timestamp getPrivateGroupExpiration();
}
