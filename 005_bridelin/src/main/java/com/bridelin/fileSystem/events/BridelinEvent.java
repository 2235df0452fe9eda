package com.bridelin.fileSystem.events;

import com.bridelin.common.BridelinTimestamp;
import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

/**
 * Abstract base class for Bridelin application WFS events.
 */
public abstract class BridelinEvent
{
	/** Date of the event, created lazily from m_eventDateMillis */
	private Timestamp m_eventDate;
	/**
	 * Only the millis are captured at construction, so subclasses get their time from the
	 * superclass constructor.
	 */
	private long m_eventDateMillis;
	private String m_userPrincipalID;
 
 
	/**
	 * Public accessor for the <code>Timestamp</code> of this event.
	 * @return the event timestamp
	 */
	public Timestamp getEventDate()
	{
		// Built lazily on first call and then cached; this is not synchronized, so two threads may
		// each create one.
		if (m_eventDate == null) m_eventDate = new BridelinTimestamp(m_eventDateMillis);
		return this.m_eventDate;
	}

	public String getEventUserPrincipalID()
	{
		return this.m_userPrincipalID;
	}

	//
	//Constructor stuff
	//
	public BridelinEvent(String p_userPrincipalID)
	{
		this.m_userPrincipalID = p_userPrincipalID;
		// Record the time
		m_eventDateMillis = System.currentTimeMillis();
		// Kept null so the first getEventDate call creates the Timestamp.
		m_eventDate = null;
	}

	static 
	{ 
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/BridelinEvent.java#8 $"); 
	}

}
