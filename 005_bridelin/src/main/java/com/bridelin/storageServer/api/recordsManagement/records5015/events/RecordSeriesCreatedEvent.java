/*
 * Carries the name and virtual server of a record series to RecordSeriesCreatedEventListener
 * implementations. It listens to nothing, so its values come only from the constructor.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.events.CustomEvent;

public class RecordSeriesCreatedEvent	
	extends CustomEvent
{
	static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordSeriesCreatedEvent.java#1 $");
    }

	private String m_seriesName;
	private VirtualServer m_virtualServer;
	
	/**
	 * Copies the name and virtual server from the directory when constructed, keeping those two
	 * values instead of the directory itself. A null directory throws NullPointerException here.
	 */
	public RecordSeriesCreatedEvent(FileSystemDirectory p_series)
	{
		m_seriesName = p_series.getName();
		m_virtualServer = p_series.getVirtualServer();
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.events.CustomEvent#getListenerBaseType()
	 */
	public Class getListenerBaseType() {
		return RecordSeriesCreatedEventListener.class;
	}
	
	public String getRecordSeriesName() {
		return m_seriesName;
	}
	
	public VirtualServer getRecordSeriesVirtualServer() {
		return m_virtualServer;
	}
}
