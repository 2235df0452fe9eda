package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**	Utility class for use when constructing events for inserting into database */
public class EventDetails
	{
	static
		{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/EventDetails.java,v 51.1 2005/11/15 02:31:59 devel Exp $");
		}

	public String toString()
		{
		// Prints all four slots, including ones no accessor here uses; unset slots show as null.
		return "m_details[0] = " + m_details[0] + "; " +
					"m_details[1] = " + m_details[1] + "; " +
					"m_details[2] = " + m_details[2] + "; " +
					"m_details[3] = " + m_details[3] + "";		
		}
  /**accessors and mutators provided for convenience;
		if subclassers know other details need to be stored in EventDetails, should add them here. */

	protected EventDetails()
		{
		}

	protected String get(int p_index)
		{
		return m_details[p_index];
		}

	protected String elementAt(int p_index)
		{
		return m_details[p_index];
		}

	protected void setElementAt(String p_detail, int p_index)
		{
		m_details[p_index] = p_detail;
		}


	protected int size()
		{
		return m_details.length;
		}	

	/** gets the comment if the event carries one; otherwise it will return null */
	protected String getComment()
		{
		// Comment and destination share slot 0, so an event can carry only one of them; setting
		// one overwrites the other.
		return m_details[0];
		}

	/** sets the comment if the event carries one */
	protected void setComment(String p_comment)
		{
		m_details[0] = p_comment;
		}

	/** gets the destination if the event carries one (e.g., entry moved or copied) */
	protected String getDestination()
		{
		return m_details[0];
		}

	/** sets the destination if the event carries one; nothing will be checked to make sure it is valid */
	protected void setDestination(String p_destination)
		{
		m_details[0] = p_destination;
		}

	protected String getEventType()
		{
		// Event type, size and version all share slot 1; the last setter called wins.
		return m_details[1];
		}

	protected void setEventType( String p_eventType )
		{
		m_details[1] = p_eventType;
		}

	/** gets the size of a FileSystemEvent, if it implements FileSystemEntryCreatedEvent */
	protected long getSize()
		{
		// Throws NumberFormatException if slot 1 is null or holds a non-numeric value, such as an
		// event type or a version set as text.
		return Long.parseLong(m_details[1]);
		}

	/** sets size for a FileSystemEntryCreatedEvent */
	protected void setSize(long p_version)
		{
		m_details[1] = Long.toString(p_version);
		}

	/** sets the size of a FileSystemEvent */
	protected void setSize(String p_version)
		{
		m_details[1] = p_version;
		}

	/** gets the version of a FileSystemEntry, if it implements FileSystemEntryReadEvent
		or FileSystemEntryChangedEvent */
	protected int getVersion()
		{
		// Throws NumberFormatException if slot 1 is null or not an int; a size above the int range
		// stored by setSize(long) also fails here.
		return Integer.parseInt(m_details[1]);
		}		

	/** sets the version of a FileSystemEntry, if it implements FileSystemEntryReadEvent
		or FileSystemEntryChangedEvent; nothing will be checked to make sure it is valid */
	protected void setVersion(int p_version)
		{
		m_details[1] = Integer.toString(p_version);
		}

	/** sets the version of a FileSystemEntry, if it implements FileSystemEntryReadEvent
		or FileSystemEntryChangedEvent; nothing will be checked to make sure it is valid */
	protected void setVersion(String p_version)
		{
		m_details[1] = p_version;
		}

   /** event details; index 0 holds the comment or destination, index 1 the event type, size or version */
	private String[] m_details = new String[4];
	}
