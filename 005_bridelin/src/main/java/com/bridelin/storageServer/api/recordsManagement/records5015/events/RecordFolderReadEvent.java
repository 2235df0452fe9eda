/*
 * Raises a record-folder-read event when a read is reported on an entry that resolves to a
 * directory RecordsManager5015 accepts as a record folder. The read event is stored in m_event
 * before raiseEvent, so getReadEvent returns the read that caused the raise.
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

public class RecordFolderReadEvent
	extends CustomEvent
	implements FileSystemEntryReadListener
{
	static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordFolderReadEvent.java#1 $");
    }

	/**
	 * Last qualifying read event, null until the first one. Reads of files or of other directories
	 * leave it unchanged.
	 */
	private FileSystemEntryReadEvent m_event;

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.events.CustomEvent#getListenerBaseType()
	 */
	public Class getListenerBaseType() {
		return RecordFolderReadEventListener.class;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryReadListener#fileSystemEntryRead(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryReadEvent)
	 */
	public void fileSystemEntryRead(Context p_context, FileSystemEntryReadEvent p_event)
			throws Exception, VetoEventException 
	{
		// Looks the entry up again by the event's virtual server and entry name, under the
		// caller's context, instead of taking it from the event.
		FileSystemEntry l_entry = FileSystem.findEntry(p_event.getVirtualServer(), p_event.getFileSystemEntryName(), false, p_context);
		// A null lookup result or a file fails instanceof, so nothing is raised. isRecordFolder
		// and the cast are reached only for directories.
		if (l_entry instanceof FileSystemDirectory && RecordsManager5015.isRecordFolder((FileSystemDirectory)l_entry, p_context))
		{
			m_event = p_event;
			raiseEvent(p_context);
		}
	}

	/**
	 * @return Returns the event.
	 */
	public FileSystemEntryReadEvent getReadEvent() {
		return m_event;
	}
}
