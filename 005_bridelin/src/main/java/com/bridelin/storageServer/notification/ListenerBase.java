package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Base class for notification subscription listeners.
 */
public abstract class ListenerBase implements StorageServerEventListener
{
	private Class[] m_listensFor;
	private String m_name;

	protected String getLoggingName()
	{
		return m_name;
	}

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/ListenerBase.java#34 $"); }

	/**
	 * Tells StorageServer what kind of events this listener listens to. This implementation adds just
	 * one type to the mix.
	 */
	public Class[] listensFor()
	{
		return m_listensFor;
	}

	/**
	 * This method is called when an event is triggered for which this instance has registered. It looks up
	 * the applicable subscriptions and creates notifications for them.
	 */
	public void processEvent(Context p_context, FileSystemEvent p_event)
	{
		// Every subclass event must be a FileSystemEntryEvent; any other event fails this cast.
		FileSystemEntryEvent l_event = (FileSystemEntryEvent)p_event;

		EventDetails l_details = new EventDetails();
		// Details are filled in before getSubscriptionItems so that subclasses can use them during
		// lookup.
		configureEventDetails(p_context, l_event, l_details);

		int l_eventType = getEventType(l_event);

		if (Log.isTraceEnabled())
		{
			String l_msg = m_name + ": eventDate = " + l_event.getEventDate().toString() + "; principalID " + "= " + l_event.getEventUserPrincipalID() + "; entryName = " + l_event.getFileSystemEntryName() + "; details = " + l_details;
			Log.trace("ListenerBase:115", l_msg );
		}

		SubscriptionItem[] l_subscription = getSubscriptionItems(p_context, p_event, l_eventType, l_details);
		// Deduplication is needed because subclasses merge the results of several lookups that can
		// overlap.
		if (l_subscription != null && l_subscription.length > 0)
		{
			l_subscription = removeDuplicateSubscriptions(l_subscription);
		}

		if (l_subscription != null && l_subscription.length > 0)
		{
			createNotifications(p_context, l_event, l_eventType, l_details, l_subscription);
		}
	}

	public EventSubQueue getEventSubQueue()
	{
		// Null means no dedicated sub-queue; ListenerWrapper supplies one instead.
		return null;
	}

	protected ListenerBase(Class p_listensFor)
	{
		m_listensFor = new Class[] { p_listensFor };
		m_name = p_listensFor.getName();
		// Keeps only the simple class name for logging; for example, a.b.FooImpl becomes FooImpl.
		int l_dotIndex = m_name.lastIndexOf('.');
		if (l_dotIndex >= 0)
		{
			m_name = m_name.substring(l_dotIndex+1, m_name.length());
		}
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		// nothing in base class
	}

	protected abstract int getEventType(FileSystemEvent p_event);

	protected SubscriptionItem[] getSubscriptionItems(Context p_context, FileSystemEvent p_event, int p_eventType, EventDetails p_details)
	{
		FileSystemEntryEventImpl l_event = (FileSystemEntryEventImpl)p_event;
		return findSubscriptions(p_context, p_eventType, l_event.getFileSystemEntryName(), l_event.getVirtualServer());
	}

	public static SubscriptionItem[] findSubscriptions(Context p_context, int p_eventType, String p_entryPath, VirtualServer p_virtualServer)
	{
		return SubscriptionCache.getInstance().get(p_virtualServer, p_entryPath, p_eventType, p_context);
	}

	private static Comparator m_comparator = new Comparator()
	{
		/**
		 * Sort based on subscriberPrincipalID, then deliveryType, then aggregationType, then resource, then eventType.
		 */
		public int compare(Object o1, Object o2)
		{
			SubscriptionItem l_s1 = (SubscriptionItem)o1;
			SubscriptionItem l_s2 = (SubscriptionItem)o2;
			int l_result;

			if ((l_result = l_s1.m_subscriberPrincipalID.compareTo(l_s2.m_subscriberPrincipalID)) != 0) return l_result;
			// Subtracting ints is fine for small type codes but could overflow for extreme values.
			if ((l_result = l_s1.m_deliveryType - l_s2.m_deliveryType) != 0) return l_result;
			if ((l_result = l_s1.getAggregationType() - l_s2.getAggregationType()) != 0) return l_result;
			if ((l_result = l_s1.m_resource.getNameID().compareTo(l_s2.m_resource.getNameID())) != 0) return l_result;
			if ((l_result = l_s1.m_eventType - l_s2.m_eventType) != 0) return l_result;

			// if we got here, we must be a dup
			return 0;
		}
	};

	private SubscriptionItem[] removeDuplicateSubscriptions (SubscriptionItem[] p_subscription)
	{
		// Removes subscriptions that compare equal, so the same subscriber is not notified twice.
		// Subscriptions that differ in aggregation type both remain.
		if (p_subscription.length < 2) return p_subscription; // check for special case of only one subscription

		// Sorting puts equal items next to each other, so comparing with the last kept item is
		// enough. This sorts the caller's array in place.
		Arrays.sort(p_subscription, m_comparator);
		Vector l_v = new Vector();
		l_v.add(p_subscription[0]);
		for (int i=1; i<p_subscription.length; i++)
		{
			if (m_comparator.compare(l_v.lastElement(), p_subscription[i])!=0)
			{
				l_v.add(p_subscription[i]);
			} else {
				Log.trace("ListenerBase:373", m_name + ": " + "Pruning duplicate subscription: " + p_subscription[i]);
			}
		}
		if (p_subscription.length != l_v.size())
		{
			return (SubscriptionItem[])l_v.toArray(new SubscriptionItem[]{});
		} else {
			// When nothing was pruned, the sorted input array is returned as is.
			return p_subscription;
		}
	}

	private void createNotifications(Context p_context, FileSystemEntryEvent p_event, int p_eventType, EventDetails p_details, SubscriptionItem [] p_subscription)
	{
		if(p_subscription == null || p_subscription.length < 1)
		{
			return;
		}
		try
		{
			// Failures are logged rather than rethrown, so one bad event does not break the event
			// pipeline.
			EventHistory.createNotifications(p_context, p_event, p_details, p_subscription);
		}
		catch (Exception l_e)
		{
			Log.error("ListenerBase:195", m_name + ": " + "Failed creating notifications for " + EventType.toString(p_eventType) + " and " + p_event.getFileSystemEntryName(), l_e);
		}
	}
}
