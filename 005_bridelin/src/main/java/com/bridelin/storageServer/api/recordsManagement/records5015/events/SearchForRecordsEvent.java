/*
 * Passes the parameters of a record search to SearchForRecordsEventListener listeners. The search
 * root, DASL query and virtual server come in through the constructor and go out through the
 * getters. Nothing else assigns the private fields, so each listener reads the same values the
 * creator supplied.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * Carries the parameters of a search for records (search root, DASL query
 * and virtual server) to the listeners of this event.
 */
public class SearchForRecordsEvent extends CustomEvent
{
	private String m_searchRoot;
	private String m_searchDasl;
	private VirtualServer m_virtualServer;

	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/SearchForRecordsEvent.java#13 $" );
	}

	/**
	 * Keeps the given references as they are, without null checks or copies.
	 */
	public SearchForRecordsEvent(String p_searchRoot, String p_searchDasl,
			VirtualServer p_virtualServer)
	{
		m_searchRoot = p_searchRoot;
		m_searchDasl = p_searchDasl;
		m_virtualServer = p_virtualServer;
	}
	
	public Class getListenerBaseType()
	{
		return SearchForRecordsEventListener.class;
	}
	
	public String getSearchRoot()
	{
		return m_searchRoot;
	}
	
	public String getSearchDasl()
	{
		return m_searchDasl;
	}
	
	public VirtualServer getSearchVirtualServer()
	{
		return m_virtualServer;
	}
}
