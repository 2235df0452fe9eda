/*
 * Describes a newly created role. At construction it reads the role's name, description,
 * abilities, principal ids, protected status and virtual server into fields, so the getters return
 * those values as they were at that moment.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEvent;

public class RoleCreatedEventImpl extends BridelinEvent implements RoleCreatedEvent
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/RoleCreatedEventImpl.java#11 $");
    }

    /**
     * The role must be non-null and fully set up before the event is built, since each field is
     * read from it once here and never refreshed.
     */
    public RoleCreatedEventImpl(Role p_newRole,
                                String p_userPrincipalID)
    {
        super(p_userPrincipalID);
        m_name = p_newRole.getName();
        m_description = p_newRole.getDescription();
        m_abilities = p_newRole.getAbilities();
        m_principalIDs = p_newRole.getPrincipalIDs();
        m_protectedStatus = p_newRole.getProtectedStatus();
        m_virtualServer = p_newRole.getVirtualServer();
    }

    public VirtualServer getRoleVirtualServer()
    {
        return m_virtualServer;

    }

    public String getRoleName()
    {
        return m_name;
    }

    public String getRoleDescription()
    {
        return m_description;
    }

    public Ability[] getRoleAbilities()
    {
        return m_abilities;
    }

    public String[] getRolePrincipalIDs()
    {
        return m_principalIDs;
    }

    public int getRolesProtectedStatus()
    {
        return m_protectedStatus;
    }

    /**
     * Unlike the changed-role event, only one value per attribute is kept, as a new role has no
     * earlier state to compare against.
     */
    private String m_name;
    private String m_description;
    private Ability[] m_abilities;
    private int m_protectedStatus;
    private String[] m_principalIDs;
    private VirtualServer m_virtualServer;
}
