package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;
import java.sql.Timestamp;

/**
 * Raised when a ticket is changed.
 */
public interface TicketChangedEvent extends FileSystemEvent
{
    String getTicketPrincipalID();
    String getTicketDisplayName();
    /**
     * Only password and expiration come as before/after pairs. ID and display name are single
     * values.
     */
    String getTicketPasswordBefore();
    String getTicketPasswordAfter();
    Timestamp getTicketExpirationBefore();
    Timestamp getTicketExpirationAfter();
}
