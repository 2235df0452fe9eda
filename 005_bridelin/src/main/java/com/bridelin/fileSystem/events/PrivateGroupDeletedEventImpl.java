/*
 * Holds the details of a deleted private group. Every value comes from the caller as a constructor
 * argument rather than being read from a group object. The class also stores the principal ID of
 * the user behind the deletion and the time the event was built. Nothing is validated, so any
 * argument may be null, and the matching getter then returns null. Each getter returns its field
 * exactly as stored.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrivateGroupDeletedEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class PrivateGroupDeletedEventImpl implements PrivateGroupDeletedEvent
{

    static
    {
        // Passes this class's header string to ClassVersionCache once, when the class is loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/PrivateGroupDeletedEventImpl.java,v 51.2 2006/09/08 16:21:15 devone Exp $");
    }

    private Timestamp m_eventDate, m_expiration;
    private String m_password, m_shortID, m_groupKey, m_displayName, m_ownerPrincipalID, m_principalID;
    /**
     * The member array is stored and returned by reference without copying. Changes made to it by
     * the caller, or by a reader of getPrivateGroupMembers, are visible to both.
     */
    private Principal[] m_members;
    private String m_userPrincipalID;

    public PrivateGroupDeletedEventImpl(String p_principalID, String p_ownerPrincipalID, String p_displayName, String p_groupKey, String p_shortID, String p_password, Timestamp p_expiration, Principal[] p_members, String p_userPrincipalID)
    {
        m_principalID = p_principalID;
        m_ownerPrincipalID = p_ownerPrincipalID;
        m_displayName = p_displayName;
        m_groupKey = p_groupKey;
        m_shortID = p_shortID;
        m_password = p_password;
        m_expiration = p_expiration;
        m_members = p_members;
        // The event time is the only value not supplied by the caller; it is taken from
        // ServletUtil.getGMT() when the constructor runs.
        m_eventDate = ServletUtil.getGMT();
        m_userPrincipalID = p_userPrincipalID;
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

    public Principal[] getPrivateGroupMembers()
        { return m_members; }

    public Timestamp getEventDate()
        { return m_eventDate; }

    public String getEventUserPrincipalID()
        { return m_userPrincipalID; }

}
