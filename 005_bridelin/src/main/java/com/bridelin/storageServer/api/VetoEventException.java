package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/**
 * Thrown by a listener to refuse the operation that raised an event; the operation is backed out
 * and the veto reaches the caller.
 */
public class VetoEventException extends StorageServerException
{
	private FileSystemEvent m_event;

	/**
	 * @param p_s Message or message key describing why the event was vetoed.
	 * @param p_event The event that was vetoed.
	 * @param p_context Context in which the event was raised.
	 */
	public VetoEventException(String p_s, FileSystemEvent p_event, Context p_context)
	{
		super(p_s, p_context);
		// Keeps the refused event so the caller can see which event was vetoed.
		m_event = p_event;
	}

	/**
	 * @return the vetoed event.
	 */
	public FileSystemEvent getEvent()
	{
		// The event given at construction, null if none was passed.
		return m_event;
	}
}
