package com.bridelin.workflow.docflowjet.eventDriven;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * This event is fired when an entry is being moved after its creation from
 * one docstore to another one. 
 */
public class CrossDocstoreMoveEvent extends CustomEvent
{
	/**
	 * @param p_entryId
	 * @param p_oldDocstore
	 * @param p_newDocstore
	 * @param p_virtualServerName
	 */
	public CrossDocstoreMoveEvent(String p_entryId, String p_oldDocstore, String p_newDocstore, String p_virtualServerName)
	{
		// All four values are stored as given; the listener rejects an unknown virtual server and
		// an entry ID it cannot parse.
		super();
		m_entryId=p_entryId;
		m_oldDocstore=p_oldDocstore;
		m_newDocstore=p_newDocstore;
		m_virtualServerName=p_virtualServerName;
	}
	/**
	 * {@inheritDoc}
	 */
	public Class getListenerBaseType()
	{
		// Listeners are matched on this event class itself.
		return CrossDocstoreMoveEvent.class;
	}
	
	public String getOldDocstoreName()
	{
		return m_oldDocstore;
	}
	public String getNewDocstoreName()
	{
		return m_newDocstore;
	}
	public String getVirtualServerName()
	{
		return m_virtualServerName;
	}
	public String getEntryId()
	{
		return m_entryId;
	}
	
	private String m_entryId;
	private String m_oldDocstore;
	private String m_newDocstore;
	private String m_virtualServerName;
	
    static 
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/eventDriven/CrossDocstoreMoveEvent.java#8 $");
    }
}
