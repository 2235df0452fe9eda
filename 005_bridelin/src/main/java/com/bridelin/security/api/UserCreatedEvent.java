package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a user is created.
 */
public interface UserCreatedEvent extends FileSystemEvent
{
    byte[] getAuthenticator();
    int getDateFormatCode();
    String getLanguageCode();
    String getTimezoneCode();
    String getUserDisplayName();
    String getUserEmailAddress();
    String getUserHomeDirectory();
    VirtualServer getUserHomeDirectoryVirtualServer();
    /**
     * The user ID and principal ID are separate values. UserChangedEvent has before/after values
     * for the user ID.
     */
    String getUserID();
    String getUserLocation();
    String getUserPrincipalID();
}
