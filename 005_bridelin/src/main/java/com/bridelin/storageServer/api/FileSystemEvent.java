package com.bridelin.storageServer.api;

import java.sql.Timestamp;

/**
 * An event raised by the storage server; listeners receive it through the event broker.
 */
public interface FileSystemEvent
{
    Timestamp getEventDate();
    /**
     * Principal ID of the user whose action raised the event.
     */
    String getEventUserPrincipalID();
}
