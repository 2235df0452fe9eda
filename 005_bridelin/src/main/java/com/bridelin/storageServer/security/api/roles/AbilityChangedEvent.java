package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Raised when the name, description or dependencies of an ability change.
 */
public interface AbilityChangedEvent extends FileSystemEvent
{
    /**
     * Each Before/After pair holds one property's value before and after the change. The key names
     * the ability.
     */
    String getAbilityKey();
    VirtualServer getAbilityVirtualServer();
    String getAbilityNameBefore();
    String getAbilityNameAfter();
    String getAbilityDescriptionBefore();
    String getAbilityDescriptionAfter();
    Ability[] getAbilityDependenciesBefore();
    Ability[] getAbilityDependenciesAfter();
}
