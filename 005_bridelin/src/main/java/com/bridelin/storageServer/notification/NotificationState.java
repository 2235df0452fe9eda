package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/** 	Notification states.
 */
public abstract class NotificationState
{	
	/** Notification waiting to be processed. */
	protected static final int PENDING = 0;

	/** Notification delivery failed (will increment failures). */
	protected static final int FAILED = 1;

	/** Notification successfully delivered. */
	protected static final int DELIVERED = 2;

	/** Notification saved for user to acknowledge. */
	protected static final int ACKNOWLEDGED = 3;
	
	/** Notification being processed. */
	protected static final int IN_PROGRESS = 4;


	public static String toString(int p_state)
	{
		String l_state = "UNKNOWN-STATE";
		switch (p_state)
		{
			case PENDING:
				l_state = "PENDING";
				break;
			case FAILED:
				l_state = "FAILED";
				break;
			case DELIVERED:
				l_state = "DELIVERED";
				break;
			case ACKNOWLEDGED:
				l_state = "ACKNOWLEDGED";
				break;
			case IN_PROGRESS:
				l_state = "IN_PROGRESS";
				break;
		}
		return l_state;
	}


	protected static String dbFromEnum(int p_state)
		throws IllegalArgumentException
	{
		// The state value is the array index, so only 0 to 4 map; anything else throws instead of
		// failing with an index error.
		if (p_state >= 0 && p_state < m_dbEnum.length)
			return m_dbEnum[p_state];
		throw new IllegalArgumentException("NotificationState:63");
	}

	protected static int enumFromDB(String p_state)
		throws IllegalArgumentException
	{
		// A null argument throws NullPointerException here; an unknown code throws
		// IllegalArgumentException.
		for (int i = 0; i < m_dbEnum.length; i++)
			if (p_state.equals(m_dbEnum[i]))
				return i;
		throw new IllegalArgumentException("NotificationState:72");
	}
	
	/**
	 * Indexed by the state constants above; reordering or adding a state needs a code here, and
	 * the codes must match what is already stored.
	 */
	private static final String[] m_dbEnum = new String[5];
	static
	{
		m_dbEnum[PENDING]      = "PEND"; // awaiting delivery
		m_dbEnum[FAILED]       = "FAIL"; // delivery failed
		m_dbEnum[DELIVERED]    = "SENT"; // delivered, but not acknowledged
		m_dbEnum[ACKNOWLEDGED] = "ACKD"; // delivered and acknowledged
		m_dbEnum[IN_PROGRESS]  = "WIP";  // currently processing

		// check that all of the states have db equivalents
		if (m_dbEnum.length != 5)
			throw new IllegalArgumentException("NotificationState:87");
	}

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationState.java#19 $");
	}
}
