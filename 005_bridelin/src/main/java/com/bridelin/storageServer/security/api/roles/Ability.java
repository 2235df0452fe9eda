package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * Something a principal may be allowed to do, granted through the roles it belongs to. An ability
 * may depend on other abilities, which a role granting it must grant as well.
 */
public interface Ability
{
    /**
     * Display name. The key, not the name, identifies the ability across virtual servers.
     */
    public String getName();

    /** The key that identifies the ability across virtual servers. */
    public String getKey();

    /**
     * Free text describing the ability.
     */
    public String getDescription();

    /** The virtual server the ability belongs to, or null for a global ability. */
    public VirtualServer getVirtualServer();

    /** The abilities this ability depends on. */
    public Ability[] getDependencies(Context p_context) throws BridelinException;

    /** Replace the abilities this ability depends on. */
    public void setDependencies(Ability[] p_dependentOn, Context p_context) throws BridelinException;
}
