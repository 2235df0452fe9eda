package com.bridelin.storageServer.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.security.api.roles.Ability;

/**
 * Security manager level that adds checks of abilities granted through roles.
 */
public interface FileSystemSecurityManager5
{
    /**
     * Checks if the user of the context has the ability.
     *
     * @param ability Ability to check.
     * @param securityManager Context to use for lookup.
     * @return true if the ability is granted
     */
    public boolean hasAbility(Ability ability, Context securityManager) throws BridelinException;
}
