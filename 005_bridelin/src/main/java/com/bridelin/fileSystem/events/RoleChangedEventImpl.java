/*
 * Records how a role changed. Each attribute is held as a before value and an after value, while
 * the virtual server is held once. Before values come from the caller and after values are read
 * from the role when the event is built, so the getters report a fixed snapshot rather than the
 * role's live state.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RoleChangedEvent;

public class RoleChangedEventImpl
    extends BridelinEvent
    implements RoleChangedEvent
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/RoleChangedEventImpl.java#11 $");
    }

    /**
     * Build the event only after the role has been updated. The after fields are taken from
     * p_changedRole here and are never read again. A null role throws NullPointerException.
     */
    public RoleChangedEventImpl(Role p_changedRole,
                                String p_nameBefore,
                                String p_descBefore,
                                Ability[] p_abilitiesBefore,
                                String[] p_principalIDsBefore,
                                int p_protectedStatusBefore,
                                String p_userPrincipalID)
    {
        super(p_userPrincipalID);
        // There is no before parameter for the virtual server, so only the role's current one is
        // stored.
        m_virtualServer = p_changedRole.getVirtualServer();
        m_nameBefore = p_nameBefore;
        m_nameAfter = p_changedRole.getName();
        m_descBefore = p_descBefore;
        m_descAfter = p_changedRole.getDescription();
        m_abilitiesBefore = p_abilitiesBefore;
        m_abilitiesAfter = p_changedRole.getAbilities();
        m_principalIDsBefore = p_principalIDsBefore;
        m_principalIDsAfter = p_changedRole.getPrincipalIDs();
        m_protectedStatusBefore = p_protectedStatusBefore;
        m_protectedStatusAfter = p_changedRole.getProtectedStatus();
    }

    public VirtualServer getRoleVirtualServer()
    {
        return m_virtualServer;

    }

    public String getRoleNameBefore()
    {
        return m_nameBefore;
    }

    public String getRoleNameAfter()
    {
        return m_nameAfter;
    }

    public String getRoleDescriptionBefore()
    {
        return m_descBefore;
    }

    public String getRoleDescriptionAfter()
    {
        return m_descAfter;
    }

    public Ability[] getRoleAbilitiesBefore()
    {
        return m_abilitiesBefore;
    }

    public Ability[] getRoleAbilitiesAfter()
    {
        return m_abilitiesAfter;
    }

    public String[] getRolePrincipalIDsBefore()
    {
        return m_principalIDsBefore;
    }

    public String[] getRolePrincipalIDsAfter()
    {
        return m_principalIDsAfter;
    }

    /**
     * Protected status is passed through as the raw int given by the caller or by
     * getProtectedStatus. This class attaches no meaning to its values.
     */
    public int getRolesProtectedStatusBefore()
    {
        return m_protectedStatusBefore;
    }

    public int getRolesProtectedStatusAfter()
    {
        return m_protectedStatusAfter;
    }

    /**
     * Before and after values sit in pairs. A listener finds what changed by comparing each pair,
     * for example m_nameBefore against m_nameAfter.
     */
    private VirtualServer m_virtualServer;
    private Ability[] m_abilitiesBefore;
    private Ability[] m_abilitiesAfter;
    private String m_nameBefore;
    private String m_nameAfter;
    private String m_descBefore;
    private String m_descAfter;
    private String[] m_principalIDsBefore;
    private String[] m_principalIDsAfter;
    private int m_protectedStatusBefore;
    private int m_protectedStatusAfter;
}
