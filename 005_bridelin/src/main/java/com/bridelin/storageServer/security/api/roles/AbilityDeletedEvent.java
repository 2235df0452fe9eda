package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when an ability is deleted.
 */
public interface AbilityDeletedEvent extends FileSystemEvent
{
    /**
     * Holds the values the deleted ability had, with its key to identify it.
     */
    String getDeletedAbilityKey();
    VirtualServer getDeletedAbilityVirtualServer();
    String getDeletedAbilityName();
    String getDeletedAbilityDescription();
    Ability[] getDeletedAbilityDependencies();
}
