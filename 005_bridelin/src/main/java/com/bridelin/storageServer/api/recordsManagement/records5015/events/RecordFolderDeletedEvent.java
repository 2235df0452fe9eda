/*
 * Raises a record-folder-deleted event when an entry deletion is reported and records-management
 * delete information built from the current context marks the target as a record folder. The
 * deletion event is stored before raising, and listeners can read it back through getDeletedEvent.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagementDeleteEventInfo;

public class RecordFolderDeletedEvent 
	extends CustomEvent
	implements FileSystemEntryDeletedListener
{
	static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordFolderDeletedEvent.java#1 $");
    }

	/**
	 * Last deletion event that passed the record-folder check. It is null until then and unchanged
	 * by deletions that fail the check.
	 */
	private FileSystemEntryDeletedEvent m_event;
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.events.CustomEvent#getListenerBaseType()
	 */
	public Class getListenerBaseType() {
		return RecordFolderDeletedEventListener.class;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryDeletedListener#fileSystemEntryDeleted(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryDeletedEvent)
	 */
	public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event)
			throws Exception, VetoEventException 
	{
		// The decision is built only from the context passed in, not from the entry name carried
		// by p_event. What it reports therefore depends on the state of that context at this call.
		RecordsManagementDeleteEventInfo l_info = new RecordsManagementDeleteEventInfo(p_context);
		if (l_info.isRecordFolder())
		{
			m_event = p_event;
			raiseEvent(p_context);
		}
	}

	/**
	 * @return Returns the event.
	 */
	public FileSystemEntryDeletedEvent getDeletedEvent() {
		return m_event;
	}
}
