/*
 * Describes a role that has been deleted. Unlike the created and changed events, it takes no Role
 * object. The caller hands in each attribute separately, so the event can be built without a live
 * role, and the getters return exactly those values.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEvent;

public class RoleDeletedEventImpl extends BridelinEvent implements RoleDeletedEvent
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/RoleDeletedEventImpl.java#12 $");
    }

    /**
     * Creates a new <code>RoleDeletedEventImpl</code> object.
     *
     */
    public RoleDeletedEventImpl(String p_name,
                                String p_desc,
                                VirtualServer p_virtualServer,
                                Ability[] p_abilities,
                                String[] p_principalIDs,
                                int p_protectedStatus,
                                String p_userPrincipalID)
    {
        // The acting user is recorded through the base event. This is kept apart from
        // p_principalIDs, which are part of the deleted role's own data.
        super(p_userPrincipalID);
        // Fields are stored as given, without checks. A null argument simply makes the matching
        // getter return null.
        m_name = p_name;
        m_description = p_desc;
        m_virtualServer = p_virtualServer;
        m_abilities = p_abilities;
        m_principalIDs = p_principalIDs;
        m_protectedStatus = p_protectedStatus;
    }

    public VirtualServer getDeletedRoleVirtualServer()
    {
        return m_virtualServer;
    }

    public String getDeletedRoleName()
    {
        return m_name;
    }

    public String getDeletedRoleDescription()
    {
        return m_description;
    }

    public Ability[] getDeletedRoleAbilities()
    {
        return m_abilities;
    }

    public String[] getDeletedRolePrincipalIDs()
    {
        return m_principalIDs;
    }

    public int getDeletedRolesProtectedStatus()
    {
        return m_protectedStatus;
    }

    private String m_name;
    private String m_description;
    private VirtualServer m_virtualServer;
    private Ability[] m_abilities;
    private String[] m_principalIDs;
    private int m_protectedStatus;
}
