package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * This is raised whenever the document class of an entry is changed away from
 * the XY_RECORD class.
 */
public class RecordTemplateChangedEvent extends CustomEvent implements DocumentClassChangedEventListener
{
	
	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordTemplateChangedEvent.java#14 $" );
	}
	
	/** The associated changed event. */
	private DocumentClassChangedEvent m_changedEvent;

	public Class getListenerBaseType()
	{
		return RecordTemplateChangedEventListener.class;
	}
	
	public void documentClassChanged( Context p_context, DocumentClassChangedEvent p_docClassChangedEvent )
		throws Exception, VetoEventException
	{
		// Only the class before the change is tested, so any change away from XY_RECORD raises
		// this event whatever the new class is.
		if ( p_docClassChangedEvent.getDocumentClassNameBefore().equals("XY_RECORD") ) {
			// Stored before raising so listeners can read it through getChangedEvent().
			m_changedEvent = p_docClassChangedEvent;
			raiseEvent(p_context);
		}
	}
	
	/**
	 * Get the change event that is associated with this Record template changed event.
	 */
	public DocumentClassChangedEvent getChangedEvent()
	{
		return m_changedEvent;
	}

}
