package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEvent;
import java.sql.Timestamp;

/**
 * Raised when a ticket is created.
 */
public interface TicketCreatedEvent extends FileSystemEvent
{
    String getTicketPrincipalID();
    String getTicketOwnerPrincipalID();
    String getTicketDisplayName();
    /**
     * Besides its principal ID, a ticket has a key and a short ID.
     */
    String getTicketKey();
    String getTicketShortID();
    String getTicketPassword();
    Timestamp getTicketExpiration();
}
