/*
 * Records a change to a private group as a set of before and after values. The caller passes in
 * the group's earlier expiration, password and member list, plus the new member list. The current
 * expiration, password, principal ID and display name are read from the group itself. The
 * constructor also stamps the event with a time from ServletUtil.getGMT() and stores the acting
 * user's principal ID, and each getter returns its stored field. A BridelinException from the
 * group leaves the affected fields null instead of failing construction, so callers of the getters
 * must expect nulls.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrivateGroup;
import com.bridelin.security.api.PrivateGroupChangedEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;

public class PrivateGroupChangedEventImpl implements PrivateGroupChangedEvent
{

    static
    {
        // Passes this class's header string to ClassVersionCache once, when the class is loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/PrivateGroupChangedEventImpl.java,v 51.3 2006/09/08 16:21:15 devone Exp $");
    }

    private Timestamp m_eventDate, m_expirationAfter, m_expirationBefore;
    private String m_displayName, m_principalID, m_passwordAfter, m_passwordBefore; 
    /**
     * Member arrays are kept by reference, not copied, so later changes to the caller's arrays
     * show through getPrivateGroupMembersBefore and getPrivateGroupMembersAfter.
     */
    private Principal[] m_membersAfter, m_membersBefore;
    private String m_userPrincipalID;

    public PrivateGroupChangedEventImpl(PrivateGroup p_group, Timestamp p_expirationBefore, String p_passwordBefore,
                                        Principal[] p_membersBefore, Principal[] p_membersAfter, String p_userPrincipalID)
    {
        m_expirationBefore = p_expirationBefore;
        m_membersBefore = p_membersBefore;
        m_passwordBefore = p_passwordBefore;

        // Expiration and password are read from the group before the try block because these
        // getters throw no BridelinException.
        m_expirationAfter = p_group.getExpiration();
        m_passwordAfter = p_group.getPassword();

        m_eventDate = ServletUtil.getGMT();
        m_userPrincipalID = p_userPrincipalID;
        try {
            m_principalID = p_group.getPrincipalID();
            m_displayName = p_group.getDisplayName();
            // This assignment comes last inside the try block. If getPrincipalID or getDisplayName
            // throws, the members-after array stays null even though it was passed in as a
            // parameter.
            m_membersAfter = p_membersAfter;
        }
        catch (BridelinException l_xe)
        {
            // the fields not yet set stay null
        }
    }

    public String getPrivateGroupPrincipalID()
        { return m_principalID; }

    public String getPrivateGroupDisplayName()
        { return m_displayName; }

    public Principal[] getPrivateGroupMembersBefore()
        { return m_membersBefore; }

    public Principal[] getPrivateGroupMembersAfter()
        { return m_membersAfter; }

    public String getPrivateGroupPasswordBefore()
        { return m_passwordBefore; }

    public String getPrivateGroupPasswordAfter()
        { return m_passwordAfter; }

    public Timestamp getPrivateGroupExpirationBefore()
        { return m_expirationBefore; }

    public Timestamp getPrivateGroupExpirationAfter()
        { return m_expirationAfter; }

    public Timestamp getEventDate()
        { return m_eventDate; }

    public String getEventUserPrincipalID()
        { return m_userPrincipalID; }

}
