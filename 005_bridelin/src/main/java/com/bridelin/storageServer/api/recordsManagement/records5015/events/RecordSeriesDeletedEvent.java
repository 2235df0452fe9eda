/*
 * Turns a deletion notice into a records-series event. For each deletion it builds a
 * RecordsManagementDeleteEventInfo from the caller's Context. Only when that object reports a
 * series does it keep the deletion and raise itself to RecordSeriesDeletedEventListener listeners.
 * getDeletedEvent then returns that deletion, and it stays null until the first such raise.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagementDeleteEventInfo;

/**
 * Raised when a file or directory is deleted and determined likely to be a Series.
 * The test for this event is made by RecordsManagementDeleteEventInfo.isSeries().
 */
public class RecordSeriesDeletedEvent extends CustomEvent implements FileSystemEntryDeletedListener
{
	private FileSystemEntryDeletedEvent m_event;

	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordSeriesDeletedEvent.java#16 $" );
	}
	
	public Class getListenerBaseType()
	{
		return RecordSeriesDeletedEventListener.class;
	}
	
	public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event)
		throws Exception, VetoEventException
	{
		// The series test is built from the context alone; p_event is never passed to it.
		RecordsManagementDeleteEventInfo l_info = new RecordsManagementDeleteEventInfo(p_context);
		if ( l_info.isSeries() ) {
			// Stored before raiseEvent so that listeners calling getDeletedEvent see this deletion
			// rather than an earlier one.
			m_event = p_event;
			raiseEvent(p_context);
		}
	}
	
	public FileSystemEntryDeletedEvent getDeletedEvent()
	{
		return m_event;
	}

}
