package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TicketCreatedEvent;

import java.sql.Timestamp;

/**
 * Implementation of the TicketCreatedEvent interface.
 */
public class TicketCreatedEventImpl extends BridelinEvent implements TicketCreatedEvent
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/TicketCreatedEventImpl.java#9 $");
    }

    /**
     * Creates a new <code>TicketCreatedEvent</code> instance.
     *
     * @param p_ticket          the ticket object that has been created.
     * @param p_userPrincipalId id of the user invoking the event
     */
    public TicketCreatedEventImpl(Ticket p_ticket, String p_userPrincipalId)
    {
        super(p_userPrincipalId);
        // p_ticket must not be null. These four values are read outside the try block, so an error
        // from them is not caught here.
        m_expiration = p_ticket.getExpiration();
        m_ticketKey = p_ticket.getTicketKey();
        m_password = p_ticket.getPassword();
        m_ownerPrincipalID = p_ticket.getOwnerID();
        // A failure in either lookup is dropped without logging, which can leave m_principalID and
        // m_displayName null. If getPrincipalID throws, getDisplayName is never called.
        try {
            m_principalID = p_ticket.getPrincipalID();
            m_displayName = p_ticket.getDisplayName();
        } catch (BridelinException l_xe) {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
        }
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
     *
     * @return the display name of the user specified by the ticket.
     */
    public String getTicketDisplayName()
    {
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
     * NOT IMPLEMENTED.  Use <code>getTicketKey</code>, instead.
     * @return always <code>null</code>
     */
    public String getTicketShortID()
    {
        // m_shortID is never assigned anywhere, so this getter always returns null.
        return m_shortID;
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


    private String m_ownerPrincipalID;
    private String m_principalID;
    private String m_password;
    private String m_displayName;
    private Timestamp m_expiration;
    private String m_shortID;
    private String m_ticketKey;
}
