/*
 * Turns six kinds of file system entry notifications (change, ACL change, move, property added,
 * property changed, property removed) into one custom event that fires only when the affected
 * entry is a directory RecordsManager5015 treats as a series. Every callback forwards to
 * raiseIfRelevant, which resolves the entry, applies the series test, stores the triggering event
 * and then calls the inherited raiseEvent. getChangedEvent hands that stored event to listeners as
 * the common base type.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;

public class RecordSeriesChangedEvent 
	extends CustomEvent
	implements
		FileSystemEntryChangedListener,
		FileSystemEntryACLChangedListener,
		FileSystemEntryMovedListener,
		FileSystemEntryPropertyAddedListener,
		FileSystemEntryPropertyChangedListener,
		FileSystemEntryPropertyRemovedListener
{
	static {
        // Registers this class's identifier string with ClassVersionCache once, when the class is
        // initialised.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/events/RecordSeriesChangedEvent.java#1 $");
    }

	/**
	 * Most recent event that passed the series filter, shared by all six callbacks. It is null
	 * until the first one, and events about non-series entries do not overwrite it.
	 */
	private FileSystemEntryEvent m_event;
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.events.CustomEvent#getListenerBaseType()
	 */
	public Class getListenerBaseType() {
		// Names RecordSeriesChangedEventListener as the listener base type tied to this event
		// through CustomEvent.
		return RecordSeriesChangedEventListener.class;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryChangedListener#fileSystemEntryChanged(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryChangedEvent)
	 */
	public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event)
			throws Exception, VetoEventException {
		// Each callback only widens its event to FileSystemEntryEvent and delegates, so all six
		// follow exactly the same filter and raise path.
		raiseIfRelevant(p_context,p_event);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryMovedListener#fileSystemEntryMoved(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryMovedEvent)
	 */
	public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event)
			throws Exception, VetoEventException {
		raiseIfRelevant(p_context,p_event);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryACLChangedListener#fileSystemEntryACLChanged(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent)
	 */
	public void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent p_event)
			throws Exception, VetoEventException {
		raiseIfRelevant(p_context,p_event);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener#fileSystemEntryPropertyAdded(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent)
	 */
	public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event)
			throws Exception, VetoEventException {
		raiseIfRelevant(p_context,p_event);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener#fileSystemEntryPropertyChanged(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent)
	 */
	public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event)
			throws Exception, VetoEventException {
		raiseIfRelevant(p_context,p_event);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener#fileSystemEntryPropertyRemoved(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent)
	 */
	public void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event)
			throws Exception, VetoEventException {
		raiseIfRelevant(p_context,p_event);
	}
	
	/**
	 * Returns the last event that caused a raise. A caller needing to know whether it was, say, an
	 * ACL change or a move must check its runtime type.
	 */
	public FileSystemEntryEvent getChangedEvent() {
		return m_event;
	}
	
	/**
	 * Relevance comes from a fresh lookup of the named entry, not from data in the event.
	 * Exceptions from the lookup, the series test or raising are not caught here and leave the
	 * callback unchanged.
	 */
	private void raiseIfRelevant(Context p_context, FileSystemEntryEvent p_event)
		throws Exception, VetoEventException
	{
		// Looks the entry up on the event's virtual server by the event's entry name, under the
		// caller's context.
		FileSystemEntry l_entry = FileSystem.findEntry(p_event.getVirtualServer(), p_event.getFileSystemEntryName(), false, p_context);
		// A null result or a file fails instanceof and raises nothing. Unlike the record folder
		// filter, isSeries is given only the directory and no context, and it is reached only for
		// directories.
		if (l_entry instanceof FileSystemDirectory && RecordsManager5015.isSeries((FileSystemDirectory)l_entry))
		{
			// Assigned before raiseEvent so that code reached from it reads this event, not an
			// earlier one, through getChangedEvent.
			m_event = p_event;
			raiseEvent(p_context);
		}
	}
}
