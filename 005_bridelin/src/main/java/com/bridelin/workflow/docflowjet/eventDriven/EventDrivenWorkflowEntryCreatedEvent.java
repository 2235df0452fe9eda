/*
 * Carries a template ID, an entry ID and a try count to listeners registered for this event class,
 * which getListenerBaseType returns. All three values are set only by the constructor and exposed
 * read-only.
 */
package com.bridelin.workflow.docflowjet.eventDriven;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.events.CustomEvent;

public class EventDrivenWorkflowEntryCreatedEvent extends CustomEvent
{
    
	public EventDrivenWorkflowEntryCreatedEvent(String p_templateId, String p_entryId, int p_numberOfTries)
	{
		super();
		m_templateId=p_templateId;
		m_entryId=p_entryId;
                // The count is stored as given, with no range check; the field's initial 0 is
                // always overwritten here.
                m_numberOfTries = p_numberOfTries;
	}
	/**
	 * {@inheritDoc}
	 */
	public Class getListenerBaseType()
	{
		return EventDrivenWorkflowEntryCreatedEvent.class;
	}
	
	public String getTemplateId()
	{
		return m_templateId;
	}
	public String getEntryId()
	{
		return m_entryId;
	}
    public int getNumberOfTries()
    {
    	return m_numberOfTries;
    }
	
	private String m_templateId;
	private String m_entryId;
        private int    m_numberOfTries = 0;
	
    static 
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/eventDriven/EventDrivenWorkflowEntryCreatedEvent.java#7 $");
    }
}
