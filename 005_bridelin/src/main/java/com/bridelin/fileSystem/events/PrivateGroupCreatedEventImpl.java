/*
 * Records a newly created private group by reading its expiration, key, short ID, password, owner,
 * principal ID and display name once, in the constructor. It also stores the principal ID of the
 * user who triggered the event. Getters return these stored values and never query the group
 * again. Only the principal ID and display name can end up null because of a BridelinException,
 * since the other reads sit outside the try block.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrivateGroup;
import com.bridelin.security.api.PrivateGroupCreatedEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class PrivateGroupCreatedEventImpl implements PrivateGroupCreatedEvent
{

    static
    {
        // Passes this class's header string to ClassVersionCache once, when the class is loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/PrivateGroupCreatedEventImpl.java,v 51.2 2006/09/08 16:21:15 devone Exp $");
    }

    /**
     * Field initializers run before the constructor body, so the event time is taken just before
     * any group value is read.
     */
    private Timestamp m_eventDate = ServletUtil.getGMT();
    private String m_ownerPrincipalID;
    private String m_principalID;
    private String m_password, m_displayName, m_shortID, m_groupKey;
    private Timestamp m_expiration;
    private String m_userPrincipalID;

    public PrivateGroupCreatedEventImpl(PrivateGroup p_group, String p_userPrincipalID)
    {
        // An exception thrown by any of these getters is not caught here and aborts construction.
        m_expiration = p_group.getExpiration();
        m_groupKey = p_group.getGroupKey();
        m_shortID = p_group.getShortID();
        m_password = p_group.getPassword();
        m_ownerPrincipalID = p_group.getOwnerID();
        m_userPrincipalID = p_userPrincipalID;
        // A BridelinException here leaves the principal ID, and possibly the display name, null,
        // while the values read above are kept.
        try {
            m_principalID = p_group.getPrincipalID();
            m_displayName = p_group.getDisplayName();
        }
        catch (BridelinException l_xe)
        {
            // the fields not yet set stay null
        }
    }

    public String getPrivateGroupPrincipalID()
        { return m_principalID; }

    public String getPrivateGroupOwnerPrincipalID()
        { return m_ownerPrincipalID; }

    public String getPrivateGroupDisplayName()
        { return m_displayName; }

    public String getPrivateGroupKey()
        { return m_groupKey; }

    public String getPrivateGroupShortID()
        { return m_shortID; }

    public String getPrivateGroupPassword()
        { return m_password; }

    public Timestamp getPrivateGroupExpiration()
        { return m_expiration; }

    public Timestamp getEventDate()
        { return m_eventDate; }
    
    public String getEventUserPrincipalID()
        { return m_userPrincipalID; }
}
