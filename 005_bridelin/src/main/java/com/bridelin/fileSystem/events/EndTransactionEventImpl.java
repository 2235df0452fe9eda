/*
 * Bundles the transactional data a Context holds when its transaction ends, together with the
 * context user's principal ID and a ServletUtil.getGMT() timestamp. All three are captured once in
 * the constructor and exposed through getters.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EndTransactionEvent;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 *	Carries the transactional data of a context when its transaction ends.
 *
 */
public class EndTransactionEventImpl implements EndTransactionEvent
{
    private Hashtable m_data;
    private Timestamp m_eventDate;
    private String m_userPrincipalID;

    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/EndTransactionEventImpl.java,v 51.2 2006/09/08 16:21:15 devuser1 Exp $");
    }

    /**
     * p_context and its getContextUser() must both be non-null, or this throws
     * NullPointerException. The Hashtable is kept as the reference getTransactionalData()
     * returned.
     */
    public EndTransactionEventImpl(Context p_context)
    {
	m_data = p_context.getTransactionalData();
	m_eventDate = ServletUtil.getGMT();
	m_userPrincipalID = p_context.getContextUser().getPrincipalID();
    }

    public Timestamp getEventDate()
    {
	return m_eventDate;
    }

    public String getEventUserPrincipalID()
    {
	return m_userPrincipalID;
    }

    public Hashtable getTransactionalData()
    {
	return m_data;
    }

}
