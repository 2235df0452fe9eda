/*
 * Single process-wide queue that hands file-system events to their listeners on a daemon thread.
 * Callers add NotificationQueueItem objects with addItemToQueue, which wakes any thread waiting on
 * this object. The periodic performAction, processAllEvents and processCurrentEvents all drain the
 * queue first in first out through processEvents, running each item inside its own Context built
 * from the item's user and properties. Every queue method locks the instance, so while a drain
 * runs only the draining thread can add items. pauseProcessing makes each drain stop and leave
 * items queued until resumeProcessing.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationEventQueue extends PeriodicDaemonThread implements EventSubQueue
{
	public synchronized void addItemToQueue(NotificationQueueItem p_item)
	{
		m_eventQueue.add(p_item);
		m_endNumber++;

		// Only the first insertion after the last getLastUnusedEventStacktrace call records where
		// it came from; later insertions keep that trace until it is read.
		if(m_stacktrace == null)
		{
			try
			{
				// The exception is thrown and caught at once only to capture the caller's stack as
				// a string.
				throw new RuntimeException("Stacktrace of the event insertion");
			}
			catch(RuntimeException e)
			{
				m_stacktrace = StringUtil.getExceptionStackTrace(e);
			}
		}
		this.notify();
	}

	/**
	 * Clears the stored trace so the next addItemToQueue records a fresh one; returns null when
	 * nothing was added since the last read.
	 */
	public synchronized String getLastUnusedEventStacktrace()
	{
		String l_lastStacktrace = m_stacktrace;
		m_stacktrace = null;
		return l_lastStacktrace;
	}

	public void processAllEvents()
	{
		processEvents(false, false);
	}

	public boolean processCurrentEvents()
	{	// returns true if the queue is empty afterwards
		return processEvents(true, false);
	}
	
	public static int getEventQueueSize()
	{
		return getInstance().getQueueSize();
	}

	public synchronized void pauseProcessing()
	{	// this function thread locks on the event queue thread signal
		m_processingPaused.set(true);
	}
	
	public synchronized void resumeProcessing()
	{	// this function thread locks on the event queue thread signal
		m_processingPaused.set(false);
		this.notifyAll();
	}
	
	static public NotificationEventQueue getInstance()
	{
		// m_singleton is set by a static initializer, so null here means the call came while the
		// class was still initializing.
		if(m_singleton == null)
			throw new NullPointerException("probable circular dependency");
		return m_singleton;
	}

	protected NotificationEventQueue()
	{
		super("EventQueueThread");
	}

	protected long getInitialPeriodicRunIntervalMillis()
	{
		return SLEEP_TIME;
	}

	protected void logError(String p_strLoc, String p_strMsg)
	{
		XSSLog.log(44, p_strLoc, p_strMsg);
	}

	protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
	{
		XSSLog.logException(44, p_strLoc, p_strMsg, p_e);
	}

	protected void logInfo(String p_strLoc, String p_strMsg)
	{
		if(XSSLog.m_bInfo)
			XSSLog.log(43, p_strLoc, p_strMsg);
	}

	protected void logTrace(String p_strLoc, String p_strMsg)
	{
		if (XSSLog.isEnabled(42))
			XSSLog.log(42, p_strLoc, p_strMsg);
	}

	protected synchronized void performAction()
	{
		processEvents(false, true);
	}
	
	private synchronized boolean processEvents(boolean p_onlyCurrent, boolean p_stopWorkIfThreadStopped)
	{
		Context l_context = null;
		try
		{
			// m_endNumber grows on each add and m_startNumber on each removal, so with
			// p_onlyCurrent only items queued before this call are taken. Example: both start at 1
			// and three adds make end 4, so the snapshot is 4. Removals move start 1→2→3→4, and a
			// fourth item added by a listener during the pass stays queued.
			long l_lastEvent = m_endNumber;

			NotificationQueueItem l_item = null;
			while((p_onlyCurrent == false || m_startNumber < l_lastEvent) &&
				(p_stopWorkIfThreadStopped == false || isRunning()) &&
				((l_item = getNextEvent()) != null))
			{	// grab the next event (first in first out) and notify listeners
				try
				{
					l_context = ContextFactory.create(l_item.getContextUser(), l_item.getContextProperties());
					StorageServerEventBrokerImpl.makeContextCommittableDuringShutdown(l_context);
					l_item.getListener().processEvent(l_context, l_item.getEvent());
					l_context.commitContext();
				}
				catch(Exception l_e)
				{
					// A failing listener is logged and the loop moves on; the item has already
					// been removed, so it is not retried.
					XSSLog.logException(0, Thread.currentThread().getName() + "@" + "NotificationEventQueueThread:77", "Listener failed to process event due to ", l_e);
				}
				finally
				{
					if(l_context != null)
						l_context.rollbackContext();
				}
			}
		}
		catch(BridelinException l_xe)
		{
			XSSLog.logException(0, Thread.currentThread().getName() + "NotificationEventQueueThread" + ":93", "Failed to process events due to ", l_xe);
		}
		return (getQueueSize() == 0);
	}

	private synchronized NotificationQueueItem getNextEvent()
	{
		// While paused this returns null, which ends any drain loop with the items still queued.
		if(m_processingPaused.get())
			return null;
		if(m_eventQueue.size() < 1)
			return null;
		m_startNumber++;
		return m_eventQueue.remove(0);
	}
	
	private synchronized int getQueueSize()
	{
		return m_eventQueue.size();
	}
	
	private AtomicBoolean m_processingPaused = new AtomicBoolean(false);

	private Vector<NotificationQueueItem> m_eventQueue = new Vector<NotificationQueueItem>(0);
	private long m_startNumber = 1;
	private long m_endNumber = 1;
	private String m_stacktrace = null;

	private static final int SLEEP_TIME = 3000;
	private static NotificationEventQueue m_singleton = new NotificationEventQueue();

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationEventQueue.java#8 $");
	}
}
