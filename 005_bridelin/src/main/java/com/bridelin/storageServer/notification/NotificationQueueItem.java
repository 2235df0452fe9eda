/*
 * Plain holder for one pending delivery: the listener to call, the event to pass it, and the user
 * and properties from which NotificationEventQueue builds the Context for that call. Setters store
 * values without checks. A missing listener makes the call fail only when the queue processes the
 * item; that failure is logged and the already-removed item is not retried.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEvent;

import java.util.Properties;

public class NotificationQueueItem
{
	public ListenerBase getListener()
	{
		return m_listener;
	}

	public void setListener(ListenerBase p_listener)
	{
		m_listener = p_listener;
	}

	public FileSystemEvent getEvent()
	{
		return m_event;
	}

	public void setEvent(FileSystemEvent p_event)
	{
		m_event = p_event;
	}

	public UserBase getContextUser()
	{
		return m_contextUser;
	}

	public void setContextUser(UserBase p_contextUser)
	{
		m_contextUser = p_contextUser;
	}

	public Properties getContextProperties()
	{
		return m_contextProperties;
	}

	public void setContextProperties(Properties p_contextProperties)
	{
		m_contextProperties = p_contextProperties;
	}

	private ListenerBase m_listener;
	private FileSystemEvent m_event;
	private UserBase m_contextUser;
	private Properties m_contextProperties;

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationQueueItem.java#3 $");
	}
}
