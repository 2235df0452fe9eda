package com.bridelin.storageServer.security.api.roles;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * A named set of abilities granted to a set of principals on one virtual server. The setters take
 * a flag telling whether the protected status of the role is checked before the change.
 */
public interface Role
{
    public String getName();

    /**
     * p_checkProtectedStatus is the int flag described in the type comment. The same rule holds
     * for every setter that takes it.
     */
    public void setName(String p_name, int p_checkProtectedStatus, Context p_context) throws BridelinException;

    public String getDescription();

    public void setDescription(String p_description, int p_checkProtectedStatus, Context p_context) throws BridelinException;

    /** Protected (1) roles cannot be changed or deleted unless that check is skipped; 0 is not protected. */
    public int getProtectedStatus();

    /**
     * Unlike the other setters, this takes no check flag.
     */
    public void setProtectedStatus(int p_protectedStatus, Context p_context) throws BridelinException;

    public VirtualServer getVirtualServer();

    /**
     * The abilities granted directly by this role.
     */
    public Ability[] getAbilities();

    /**
     * Replaces the whole set, whereas addAbility adds one ability.
     */
    public void setAbilities(Ability[] p_abilities, int p_checkProtectedStatus, Context p_context) throws BridelinException;

    public void addAbility(Ability p_ability, int p_checkProtectedStatus, Context p_context) throws BridelinException;

    /** The IDs of the principals that have this role. */
    public String[] getPrincipalIDs();

    /**
     * Replaces the whole list, whereas addPrincipalID and removePrincipalID change one ID.
     */
    public void setPrincipalIDs(String[] p_principalIDs, int p_checkProtectedStatus, Context p_context) throws BridelinException;

    public void addPrincipalID(String p_principalID, int p_checkProtectedStatus, Context p_context) throws BridelinException;

    public void removePrincipalID(String p_principalID, int p_checkProtectedStatus, Context p_context) throws BridelinException;
}
