/*
 * Raises an event when a document class change is reported for something whose class before the
 * change was XY_RECORD_FOLDER. It keeps that change event for listeners, who read it back through
 * getChangedEvent after it is stored ahead of raiseEvent.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.DocumentClassChangedEventListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;

public class RecordFolderTemplateChangedEvent
	extends CustomEvent
	implements DocumentClassChangedEventListener 
{
	static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordFolderTemplateChangedEvent.java#1 $");
    }

	/**
	 * Last matching class change. It is null until one arrives and untouched by changes from other
	 * classes.
	 */
	private DocumentClassChangedEvent m_changedEvent;
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.events.CustomEvent#getListenerBaseType()
	 */
	public Class getListenerBaseType() {
		return RecordFolderTemplateChangedEventListener.class;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.DocumentClassChangedEventListener#documentClassChanged(com.bridelin.security.api.Context, com.bridelin.storageServer.api.DocumentClassChangedEvent)
	 */
	public void documentClassChanged(Context p_context, DocumentClassChangedEvent p_docClassChangedEvent) throws Exception, VetoEventException {
		// Only the class name before the change is tested. A change from XY_RECORD_FOLDER to
		// another class fires, while a change into XY_RECORD_FOLDER from another class does not.
		// The comparison is exact and case-sensitive.
		if (p_docClassChangedEvent.getDocumentClassNameBefore().equals("XY_RECORD_FOLDER")) {
			m_changedEvent = p_docClassChangedEvent;
			raiseEvent(p_context);
		}

	}
	
	/**
	 * @return Returns the changedEvent.
	 */
	public DocumentClassChangedEvent getChangedEvent() {
		return m_changedEvent;
	}

}
