package com.bridelin.storageServer.api.events;

import com.bridelin.common.BridelinTimestamp;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

import java.sql.Timestamp;

/**
 * Base class of events defined outside the storage server core. A subclass names the listener
 * interface that receives it and is raised with raiseEvent; it is delivered to the
 * CustomEventListeners registered for its class when the raising transaction commits.
 */
public abstract class CustomEvent implements FileSystemEvent
{
	/**
	 * Reset by raiseEvent, so once raised the date is the raise time, not construction.
	 */
	private long m_eventDateMillis = System.currentTimeMillis();
	private String m_userPrincipalID;

	/**
	 * @return the listener interface, extending CustomEventListener, whose implementations
	 * receive this event.
	 */
	public abstract Class getListenerBaseType();

	public Timestamp getEventDate()
	{
		// A fresh timestamp per call, so callers cannot change the stored time.
		return new BridelinTimestamp(m_eventDateMillis);
	}

	public String getEventUserPrincipalID()
	{
		// Null until raiseEvent has run.
		return m_userPrincipalID;
	}

	/**
	 * Raises this event in the given context, stamping it with the current time and the
	 * context's user.
	 */
	public void raiseEvent(Context p_context) throws VetoEventException
	{
		m_eventDateMillis = System.currentTimeMillis();
		// The context needs a user and must be a ContextImpl for the cast that follows.
		m_userPrincipalID = p_context.getContextUser().getPrincipalID();
		((ContextImpl)p_context).addEvent(this, true);
	}
}
