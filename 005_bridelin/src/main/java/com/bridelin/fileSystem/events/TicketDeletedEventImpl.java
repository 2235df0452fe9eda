package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.TicketDeletedEvent;

import java.sql.Timestamp;

/**
 * Implementation of the TicketDeletedEvent interface.
 */
public class TicketDeletedEventImpl extends BridelinEvent implements TicketDeletedEvent
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/TicketDeletedEventImpl.java#8 $");
    }

    /**
     * Creates a new <code>TicketDeletedEvent</code> instance.
     *
     * @param p_principalID       principal id of the user specified by the ticket.
     * @param p_ownerPrincipalID  principal id of the ticket owner.
     * @param p_ticketKey         ticket id information
     * @param p_password          ticket's password
     * @param p_expiration        ticket's expiration
     * @param p_userPrincipalId   id of the user invoking the event
     */
    public TicketDeletedEventImpl(String p_principalID,
                                  String p_ownerPrincipalID,
                                  String p_ticketKey,
                                  String p_password,
                                  Timestamp p_expiration,
                                  String p_userPrincipalId)
    {
        // Every value comes from the caller, because the ticket is gone by the time this event is
        // built. Nulls are stored without any check.
        super(p_userPrincipalId);
        m_principalID = p_principalID;
        m_ownerPrincipalID = p_ownerPrincipalID;
        m_ticketKey = p_ticketKey;
        m_password = p_password;
        m_expiration = p_expiration;
    }

    /**
     * Returns the principal id of the user specified by the ticket.
     *
     * @return the principal id of the user specified by the ticket.
     */
    public String getTicketPrincipalID()
    {
        return m_principalID;
    }

    /**
     * Returns the principal id of the user who is the ticket owner.
     *
     * @return the principal id of the user who is the ticket owner.
     */
    public String getTicketOwnerPrincipalID()
    {
        return m_ownerPrincipalID;
    }

    /**
     * Returns the display name of the user specified by the ticket.
     * It is never set by this event.
     *
     * @return always <code>null</code>
     */
    public String getTicketDisplayName()
    {
        // m_displayName is never assigned, which is why this getter always returns null.
        return m_displayName;
    }

    /**
     * Returns the globally unique id of the ticket.
     *
     * @return the globally unique id of the ticket.
     */
    public String getTicketKey()
    {
        return m_ticketKey;
    }

    /**
     * Returns the ticket's password.
     *
     * @return the ticket's password.
     */
    public String getTicketPassword()
    {
        return m_password;
    }

    /**
     * Returns the ticket's expiration.
     *
     * @return the ticket's expiration.
     */
    public Timestamp getTicketExpiration()
    {
        return m_expiration;
    }


    private Timestamp m_expiration;
    private String m_password;
    private String m_ticketKey;
    private String m_displayName;
    private String m_ownerPrincipalID;
    private String m_principalID;
}
