/*
 * Turns a read notice into a records-series read event. For each read it looks the entry up again
 * by virtual server and name through FileSystem.findEntry. It raises itself to
 * RecordSeriesReadEventListener listeners only when that entry is a FileSystemDirectory that
 * RecordsManager5015.isSeries accepts. getReadEvent returns the read that caused the last raise,
 * and is null before any.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEntryReadListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

/**
 * Raised when a Series object is accessed.
 */
public class RecordSeriesReadEvent extends CustomEvent implements FileSystemEntryReadListener
{

	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordSeriesReadEvent.java#14 $" );
	}
	
	private FileSystemEntryReadEvent m_event;

	public Class getListenerBaseType()
	{
		return RecordSeriesReadEventListener.class;
	}
	
	public void fileSystemEntryRead(Context p_context, FileSystemEntryReadEvent p_event)
		throws Exception, VetoEventException
	{
		FileSystemEntry l_entry = FileSystem.findEntry(p_event.getVirtualServer(),p_event.getFileSystemEntryName(),false,p_context);
		// A plain file, or a null lookup result, fails the instanceof test, so nothing is raised
		// and isSeries is not called.
		if ( l_entry instanceof FileSystemDirectory &&
				RecordsManager5015.isSeries((FileSystemDirectory) l_entry) ) {
			// Set before raiseEvent so that listeners reading getReadEvent get this read.
			m_event = p_event;
			raiseEvent(p_context);
		}
	}
	
	public FileSystemEntryReadEvent getReadEvent()
	{
		return m_event;
	}

}
