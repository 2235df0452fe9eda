package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TicketChangedEvent;

import java.sql.Timestamp;

/**
 * Implementation of the TicketChangedEvent interface.
 */
public class TicketChangedEventImpl extends BridelinEvent implements TicketChangedEvent
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/TicketChangedEventImpl.java#9 $");
    }


    /**
     * Creates a new <code>TicketChangedEventImpl</code> instance.
     *
     * @param p_ticket           the ticket object after it has been changed.
     * @param p_expirationBefore the previous expiration for the ticket before
     *                           it was changed
     * @param p_passwordBefore   the previous password for the ticket before
     *                           it was changed
     * @param p_userPrincipalId  id of the user invoking the event
     */
    public TicketChangedEventImpl(Ticket p_ticket,
                                  Timestamp p_expirationBefore,
                                  String p_passwordBefore,
                                  String p_userPrincipalId)
    {
        super(p_userPrincipalId);
        // The before values are stored as given and may be null.
        m_expirationBefore = p_expirationBefore;
        m_passwordBefore = p_passwordBefore;
        // The "after" values are read from the ticket itself, so it must already hold its changed
        // state.
        m_expirationAfter = p_ticket.getExpiration();
        m_passwordAfter = p_ticket.getPassword();
        // If either lookup throws, the exception is dropped without logging. The principal id, and
        // the display name, can then stay null. When getPrincipalID is the call that fails, the
        // display name is also left null.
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
     * Returns the display name of the user specified by the ticket.
     *
     * @return the display name of the user specified by the ticket.
     */
    public String getTicketDisplayName()
    {
        return m_displayName;
    }

    /**
     * Returns the previous password for the ticket before it was
     * changed.
     *
     * @return the previous password for the ticket before it was
     *         changed.
     */
    public String getTicketPasswordBefore()
    {
        return m_passwordBefore;
    }

    /**
     * Returns the password for the ticket after it has been
     * changed.
     *
     * @return the password for the ticket after it has been
     *         changed.
     */
    public String getTicketPasswordAfter()
    {
        return m_passwordAfter;
    }

    /**
     * Returns the previous expiration for the ticket before it was
     * changed.
     *
     * @return the previous expiration for the ticket before it was
     *         changed.
     */
    public Timestamp getTicketExpirationBefore()
    {
        return m_expirationBefore;
    }

    /**
     * Returns the expiration for the ticket after it has been
     * changed.
     *
     * @return the expiration for the ticket after it has been
     *         changed.
     */
    public Timestamp getTicketExpirationAfter()
    {
        return m_expirationAfter;
    }


    private String m_displayName;
    private String m_principalID;
    private String m_passwordAfter;
    private Timestamp m_expirationAfter;
    private String m_passwordBefore;
    private Timestamp m_expirationBefore;
}
