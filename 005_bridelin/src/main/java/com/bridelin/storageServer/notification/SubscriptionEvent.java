/*
 * Base event for subscription changes on a file-system entry: it wraps the source entry through
 * FileSystemEntryEventImpl and keeps a SubscriptionInfo copy of the triggering SubscriptionItem,
 * which listeners read through getSubscriptionInfo.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryEvent;

public class SubscriptionEvent extends FileSystemEntryEventImpl implements FileSystemEntryEvent
{
	private SubscriptionInfo m_subscriptionInfo;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionEvent.java#17 $");
	}

	protected SubscriptionEvent(FileSystemEntry p_source, SubscriptionItem p_subscriptionItem)
	{
		super(p_source);
		// Copies the item's fields into a new SubscriptionInfo, so the event keeps no reference to
		// the item itself; p_subscriptionItem must not be null.
		m_subscriptionInfo = new SubscriptionInfo(p_subscriptionItem.m_subscriberPrincipalID, 
		p_subscriptionItem.m_deliveryType, 
		p_subscriptionItem.m_eventType,
		p_subscriptionItem.m_moduleID,
		p_subscriptionItem.getExpirationDate());
	}

  protected SubscriptionInfo getSubscriptionInfo()
	{
		return m_subscriptionInfo;
	}
}
