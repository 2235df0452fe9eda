/*
 * Signals a failed ticket login and keeps the failing Ticket when one is known, so handlers can
 * read it back; the one-argument form leaves it null.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

public class TicketAuthenticationException extends AuthenticationException
{
	private Ticket m_ticket;

	public TicketAuthenticationException( String p_msg, Ticket p_ticket)
	{
		// Hands the ticket's ID to the superclass, so a null ticket throws NullPointerException
		// here.
		super( p_msg, p_ticket.m_id );
		m_ticket = p_ticket;
	}

	public TicketAuthenticationException( String p_msg)
	{
		super( p_msg, (String) null );
	}

	public Ticket getTicket()
	{
		return m_ticket;
	}

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/TicketAuthenticationException.java#1 $");
    }
}
