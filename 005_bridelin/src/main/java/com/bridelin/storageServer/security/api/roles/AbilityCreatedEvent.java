package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when an ability is created.
 */
public interface AbilityCreatedEvent extends FileSystemEvent
{
    /**
     * The key names the new ability across virtual servers; the name is for display.
     */
    String getAbilityKey();
    VirtualServer getAbilityVirtualServer();
    String getAbilityName();
    String getAbilityDescription();
}
