package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when a user is changed.
 */
public interface UserChangedEvent extends FileSystemEvent
{
    byte[] getAuthenticatorAfter();
    byte[] getAuthenticatorBefore();
    Principal[] getContactListAfter();
    Principal[] getContactListBefore();
    /**
     * The date format is an int code. Language and timezone are string codes.
     */
    int getDateFormatCodeAfter();
    int getDateFormatCodeBefore();
    String getLanguageCodeAfter();
    String getLanguageCodeBefore();
    String getTimezoneCodeAfter();
    String getTimezoneCodeBefore();
    String getUserDisplayNameAfter();
    String getUserDisplayNameBefore();
    String getUserEmailAddressAfter();
    String getUserEmailAddressBefore();
    String getUserHomeDirectoryAfter();
    String getUserHomeDirectoryBefore();
    VirtualServer getUserHomeDirectoryVirtualServerAfter();
    VirtualServer getUserHomeDirectoryVirtualServerBefore();
    String getUserIDAfter();
    String getUserIDBefore();
    /**
     * Location and principal ID have no before/after pair. The user ID itself can change.
     */
    String getUserLocation();
    String getUserPrincipalID();
}
