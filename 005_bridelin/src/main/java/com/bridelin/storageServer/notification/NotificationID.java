package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;

/** NotificationID
  */
public class NotificationID
{
	/**
	 * @see Object#toString()
	 */
	public String toString()
	{
		return Integer.toString(getSequenceNumber());
	}

	/**
	 * Create a new unique NotificationID object.
	 */
	protected NotificationID() throws InternalException
	{
		// Takes the next value of the xy_notifications sequence, so every new ID is distinct; a
		// failure there surfaces as InternalException.
		m_sequenceNumber = SequenceGenerator.getNextval("xy_notifications");
	}

	/**
	 * Create a NotificationID for an existing object.
	 */
	protected NotificationID(int p_sequenceNumber)
	{
		m_sequenceNumber = p_sequenceNumber;
	}

	/**
	 * @return The unique sequence number of the object.
	 */
	protected int getSequenceNumber()
	{
		return m_sequenceNumber;
	}

	private int m_sequenceNumber;

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationID.java#17 $");
	}
}
