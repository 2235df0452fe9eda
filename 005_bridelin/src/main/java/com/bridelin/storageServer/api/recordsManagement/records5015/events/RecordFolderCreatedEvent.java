/*
 * Carries the name and virtual server of a record folder to RecordFolderCreatedEventListener
 * implementations. Unlike the change events it listens to nothing, so it is filled only through
 * its constructor.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.events.CustomEvent;

public class RecordFolderCreatedEvent extends CustomEvent
{
	static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordFolderCreatedEvent.java#1 $");
    }

	private String m_recordFolderName;
	private VirtualServer m_virtualServer;
	
	/**
	 * Copies the name and virtual server out of the directory at construction, so the event keeps
	 * those two values rather than the directory itself. A null directory throws
	 * NullPointerException here.
	 */
	public RecordFolderCreatedEvent(FileSystemDirectory p_recordFolder)
	{
		m_recordFolderName = p_recordFolder.getName();
		m_virtualServer = p_recordFolder.getVirtualServer();
	}
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.events.CustomEvent#getListenerBaseType()
	 */
	public Class getListenerBaseType() {
		return RecordFolderCreatedEventListener.class;
	}

	public String getRecordFolderName() {
		return m_recordFolderName;
	}
	
	public VirtualServer getRecordFolderVirtualServer() {
		return m_virtualServer;
	}
}
