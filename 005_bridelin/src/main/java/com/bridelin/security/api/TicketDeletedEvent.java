package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;
import java.sql.Timestamp;

/**
 * Raised when a ticket is deleted.
 */
public interface TicketDeletedEvent extends FileSystemEvent
{
    String getTicketPrincipalID();
    String getTicketOwnerPrincipalID();
    String getTicketDisplayName();
    /**
     * Unlike the created event, no short ID is carried here.
     */
    String getTicketKey();
    String getTicketPassword();
    Timestamp getTicketExpiration();
}
