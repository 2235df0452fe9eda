package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;

import java.util.Vector;

/**
 * List of event types supported by this version.
 */
public abstract class EventType
{
	/**
	 * These values index m_dbEnum directly, so they must stay contiguous from 0 and match the
	 * order of the static initializer.
	 */
	public static final int COMMENTS_ADDED    = 0;
	public static final int COMMENTS_CHANGED  = 1;
	public static final int COMMENTS_DELETED  = 2;
	public static final int ENTRY_ACCESSED    = 3;
	public static final int ENTRY_ADDED       = 4;
	public static final int ENTRY_CHANGED     = 5;
	public static final int ENTRY_COPIED      = 6;
	public static final int ENTRY_DELETED     = 7;
	public static final int ENTRY_MOVED       = 8;
	public static final int SUBSCRIPTION_ADDED   = 9;
	public static final int SUBSCRIPTION_DELETED = 10;
	public static final int SUBSCRIPTION_EXPIRED = 11;

	// Range reserved for custom event types
	protected static final int MINIMUM_CUSTOM_EVENT_TYPE = 100;
	/**
	 * Custom types map to Vector slots 0..99; for example, type 105 is stored at index 5.
	 */
	protected static final int MAXIMUM_CUSTOM_EVENT_TYPE = 199;

	/**
	 * Translate event type to text.
	 */
	public static String toString(int p_eventType)
	{
		// Any type with no name, whether out of range or an unregistered custom slot, is reported
		// as UNKNOWN-EVENT-TYPE rather than thrown.
		try { return dbFromEnum(p_eventType); }
		catch (Exception l_e) { CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e); }
		return "UNKNOWN-EVENT-TYPE";
	}

	/**
	  * Allows add new event type to internal cache, only added event type names will be accepted
	  */
	protected static void addEventType(int p_eventType, String p_description)
		throws IllegalArgumentException
	{
		// Only the custom range may be registered, so the predefined names can never be
		// overwritten.
		if (p_eventType < MINIMUM_CUSTOM_EVENT_TYPE ||
			p_eventType > MAXIMUM_CUSTOM_EVENT_TYPE)
		{
			throw new IllegalArgumentException("EventType:94");
		}

		int l_index = toCustomEventTypeIndex(p_eventType);
		synchronized(m_customEventType)
		{
			// Growing the Vector fills the gaps with nulls; registering 103 first leaves slots
			// 0..2 null.
			if (m_customEventType.size() <= l_index)
			{
				m_customEventType.setSize(l_index + 1);
			}
			// Registering the same type again replaces its name, and the last call wins.
			m_customEventType.setElementAt(p_description, l_index);
		}
	}

	/**
	 * Translate from event type to database name.
	 */
	protected static String dbFromEnum(int p_eventType)
		throws IllegalArgumentException
	{
		if (p_eventType < 0 || p_eventType >= m_dbEnum.length)
		{
			if (p_eventType >= MINIMUM_CUSTOM_EVENT_TYPE && p_eventType <= MAXIMUM_CUSTOM_EVENT_TYPE)
			{
				int l_index = toCustomEventTypeIndex(p_eventType);
				// This read is unsynchronized and can throw ArrayIndexOutOfBounds if the slot was
				// never allocated; toString turns that into the unknown text.
				String l_description = (String)m_customEventType.elementAt(l_index);
				if (l_description != null)
				{
					return l_description;
				}
			}

			// This is also reached for an allocated custom slot whose name is null.
			throw new IllegalArgumentException("EventType:112");
		}
		return m_dbEnum[p_eventType];
	}

	/**
	 * Translate from event type name to database enum integer.
	 */
	protected static int enumFromDB(String p_eventType)
		throws IllegalArgumentException
	{
		for (int i = 0; i < m_dbEnum.length; i++)
		{
			// A null name throws NullPointerException here, not IllegalArgumentException.
			if (p_eventType.equals(m_dbEnum[i])) { return i; }
		}

		synchronized(m_customEventType)
		{
			for (int i = 0; i < m_customEventType.size(); i++)
			{
				// Null gap slots are skipped because equals on a null argument is false.
				if (p_eventType.equals((String)m_customEventType.elementAt(i)))
				{
					return toCustomEventType(i);
				}
			}
		}

		throw new IllegalArgumentException("EventType:125");
	}

	/** Can't instantiate this class. */
	private EventType()
	{
	}

	/**
	  * Translate from EventType index to CustomEventType index
	  */
	private static int toCustomEventTypeIndex(int p_eventType)
	{
		return (p_eventType - MINIMUM_CUSTOM_EVENT_TYPE);
	}

	/**
	  * Translate from CustomEventType index to EventType index
	  */
	private static int toCustomEventType(int p_index)
	{
		return (p_index + MINIMUM_CUSTOM_EVENT_TYPE);
	}


	// The array of pre-defined event types; no need to synchronize this array!
	private static final String[] m_dbEnum = new String[12];

	// The array of custom defined event types; add event types to this array, do not remove them, do not change
	// them, always add to the end!
	private static Vector m_customEventType = new Vector();

	// Database names of the pre-defined event types
	static { int n = 0;

		m_dbEnum[n++] = "ADDCOM"; // COMMENTS_ADDED
		m_dbEnum[n++] = "CHGCOM"; // COMMENTS_CHANGED
		m_dbEnum[n++] = "DELCOM"; // COMMENTS_DELETED

		m_dbEnum[n++] = "ACCENTRY"; // ENTRY_ACCESSED
		m_dbEnum[n++] = "ADDENTRY"; // ENTRY_ADDED
		m_dbEnum[n++] = "CHGENTRY"; // ENTRY_CHANGED
		m_dbEnum[n++] = "CPYENTRY"; // ENTRY_COPIED
		m_dbEnum[n++] = "DELENTRY"; // ENTRY_DELETED
		m_dbEnum[n++] = "MOVENTRY"; // ENTRY_MOVED
		m_dbEnum[n++] = "ADDSUB"; // SUBSCRIPTION_ADDED
		m_dbEnum[n++] = "DELSUB"; // SUBSCRIPTION_DELETED
		m_dbEnum[n++] = "EXPSUB"; // SUBSCRIPTION_EXPIRED

		// This guards against the array size and the list of names drifting apart when a type is
		// added.
		if (m_dbEnum.length != n) { throw new IllegalArgumentException("EventType:153"); }

		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/EventType.java#24 $");
	}
}
