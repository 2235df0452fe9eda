/*
 * Records the creation of an entry. It keeps the entry's size at that moment and whether the entry
 * was created as part of a parent's creation.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;

public class FileSystemEntryCreatedEventImpl extends FileSystemEntryEventImpl implements FileSystemEntryCreatedEvent
{
	public FileSystemEntryCreatedEventImpl(FileSystemEntry p_source, boolean p_isChildOfCreatedEntry)
	{
		super(p_source);
		// The size is read once here. Later growth of the entry is not reflected in getSize.
		m_size = p_source.getEntrySize();
		m_isChildOfCreatedEntry = p_isChildOfCreatedEntry;
	}

	public long getSize()
	{
		return m_size;
	}
	
	public boolean isChildOfCreatedEntry()
	{
		return m_isChildOfCreatedEntry;
	}
	
	private long m_size;
	private boolean m_isChildOfCreatedEntry = false;
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryCreatedEventImpl.java#19 $" );
	}
}
