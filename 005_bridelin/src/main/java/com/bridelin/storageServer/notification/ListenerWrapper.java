/*
 * Defers a ListenerBase's work through a NotificationEventQueue. The wrapper reports the wrapped
 * listener's event classes. For each event, instead of processing it inline, it packages the
 * listener, the event and the context's user and properties into a queue item.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

public class ListenerWrapper implements StorageServerEventListener
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/ListenerWrapper.java#3 $"); }
	
	private ListenerBase m_origListener;
	private NotificationEventQueue m_eventSubQueue;
	
	public ListenerWrapper(ListenerBase p_origListener, NotificationEventQueue p_eventSubQueue)
	{
		m_origListener = p_origListener;
		m_eventSubQueue = p_eventSubQueue;
	}
	
	public Class[] listensFor()
	{
		return m_origListener.listensFor();
	}
	
	public void processEvent(Context p_context, FileSystemEvent p_event)
	{
		NotificationQueueItem l_eventItem = new NotificationQueueItem();
		l_eventItem.setListener(m_origListener);
		l_eventItem.setEvent(p_event);
		
		// The context object itself is not stored; only its user and properties travel with the
		// queued item.
		l_eventItem.setContextUser(p_context.getContextUser());
		l_eventItem.setContextProperties(p_context.getProperties());
		
		m_eventSubQueue.addItemToQueue(l_eventItem);
	}
	
	public StorageServerEventListener getOrigListener()
	{
		return m_origListener;
	}
	
	/**
	 * ListenerBase returns null here, but this wrapper returns the queue that its events go to.
	 */
	public EventSubQueue getEventSubQueue()
	{
		return m_eventSubQueue;
	}

}
