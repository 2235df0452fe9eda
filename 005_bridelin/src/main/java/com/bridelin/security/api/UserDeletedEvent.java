package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a user is deleted.
 */
public interface UserDeletedEvent extends FileSystemEvent
{
    String getUserPrincipalID();
    String getUserID();
    String getUserLocation();
    String getUserDisplayName();
    String getUserHomeDirectory();
    VirtualServer getUserHomeDirectoryVirtualServer();
    String getUserEmailAddress();
    String getLanguageCode();
    int getDateFormatCode();
    String getTimezoneCode();
    /**
     * Carries the same fields as UserCreatedEvent, in a different order.
     */
    byte[] getAuthenticator();
}
