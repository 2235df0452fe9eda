package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;

/**
 *	Handles registration and deregistration of multiple {@link StorageServerEventListener listeners}.
 *	Subclasses should define a constructor that creates the list of listeners to supply to their superclass constructor
 */
public abstract class StorageServerEventMultiListener
{
	/**
	 * A second call while registered only logs. If one addition fails, every listener is removed
	 * again, including ones never added, and the exception is rethrown.
	 */
	public synchronized void registerListeners() throws InternalException
	{
		if(!m_registered)
		{
			Log.trace("StorageServerEventMultiListener:5","Registering "+m_name+" listeners");
			// Set before the loop so that unregisterListeners, when called after a failure, resets
			// it.
			m_registered = true;

			int i = 0;
			try
			{
				for(; i < m_listeners.length; ++i)
					StorageServerEventBrokerImpl.addAsyncListener(m_listeners[i]);
			}
			catch(RuntimeException l_re)
			{
				Log.error("StorageServerEventMultiListener:7","Failed to register "+m_name+" listeners");
				unregisterListeners();
				throw l_re;
			}
		}
		else
		{
			Log.error("StorageServerEventMultiListener:10", m_name+" listeners already registered");
		}
	}
	
	/**
	 * Tries every listener even after a failure, so one bad removal does not leave the rest
	 * registered.
	 */
	public synchronized void unregisterListeners()
	{
		Log.trace("StorageServerEventMultiListener:15","Unregistering "+m_name+" listeners (when registered)");
		m_registered = false;

		for(int i = 0; i < m_listeners.length; ++i)
		{
			try
			{
				StorageServerEventBrokerImpl.removeAsyncListener(m_listeners[i]);
			}
			catch(RuntimeException l_re)
			{
				Log.error("StorageServerEventMultiListener:7","Failed to unregister "+m_name+" listeners");
			}
		}
	}

	/**
	 * @param p_name a human readable name for the listeners (e.g., "Notification Email Listener" or "Indexer Listener")
	 * @param p_listeners the listeners to register when {@link #registerListeners()} is called
	 */
	protected StorageServerEventMultiListener(String p_name, StorageServerEventListener[] p_listeners)
	{
		m_name = p_name;
		m_listeners = p_listeners;
	}

	private boolean m_registered = false;
	private String m_name;
	private StorageServerEventListener[] m_listeners;

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/StorageServerEventMultiListener.java#21 $");
	}
}
