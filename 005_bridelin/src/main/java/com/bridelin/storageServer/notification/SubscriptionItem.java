/*
 * Abstract base for a stored subscription: one subscriber principal watching one file-system entry
 * for one event type, with a delivery type, group, module and optional expiry. Instances start
 * empty and must be filled by initSubscription before getters or toString are used, since toString
 * dereferences the resource. Subclasses supply the aggregation type and how the notification date
 * is derived.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.security.api.Principal;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;

public abstract class SubscriptionItem implements Cloneable
{
  /**
   * Because this marker is null, test for it with a null check or ==, never with equals.
   */
  public static final Timestamp DOES_NOT_EXPIRE = null;

	public String toString()
	{
		// The event, delivery and aggregation codes are turned into readable names by their helper
		// classes.
		String l_eventType = EventType.toString(m_eventType);
		String l_deliveryType = DeliveryType.toString(m_deliveryType);
		String l_aggregationType = AggregationType.toString(getAggregationType());
		String l_subscriberName = m_subscriberPrincipalID;
		try {
			// If the user cannot be found or named, any exception is swallowed and the raw
			// principal ID stays as the name.
			Principal l_subscriber = InternalUsersUtil.findUserCached(m_subscriberPrincipalID);
			l_subscriberName = l_subscriber.getTranslatedDisplayName(null);
		}
		catch(Exception l_e) {
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
		}
		
		String l_s = "subscriptionID = " + m_subscriptionID
					+ "; subscriptionGroup = " + m_subscriptionGroup
					+ "; subscriber = " + l_subscriberName
					+ "; resource = " + m_resource.getName()
					+ "; eventType = " + l_eventType
					+ "; deliveryType = " + l_deliveryType
					+ "; aggregationType = " + l_aggregationType
					+ "; expirationDate = " + m_expirationDate
					+ "; moduleID = " + m_moduleID;
		return l_s;
	}

	public abstract int getAggregationType();

	protected FileSystemEntry m_resource;
	protected int m_eventType;
	protected int m_subscriptionGroup;
	protected String m_subscriberPrincipalID;
	protected int m_deliveryType;
	protected SubscriptionID m_subscriptionID;
	protected Timestamp m_expirationDate;
	protected int m_moduleID;

	public String getSubscriberPrincipalID()
	{
		return m_subscriberPrincipalID;
	}

	public FileSystemEntry getResource()
	{
		return m_resource;
	}

  public Timestamp getExpirationDate()
  {
    return m_expirationDate;
  }

  public int getEventType()
  {
    return m_eventType;
  }

  public int getSubscriptionGroup()
  {
    return m_subscriptionGroup;
  }

  public int getModuleID()
  {
    return m_moduleID;
  }

	/**
	 * Subclass hook that derives a notification timestamp from the given day.
	 */
	protected abstract Timestamp getNotificationDate(Timestamp p_day);

	/**
	 * Sets every field in one step after the no-argument constructor; p_expirationDate may be
	 * DOES_NOT_EXPIRE.
	 */
	protected void initSubscription(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_eventType, int p_deliveryType, Timestamp p_expirationDate, int p_moduleID) 
	{
		m_subscriptionID = p_subscriptionID;
		m_subscriptionGroup = p_subscriptionGroup;
		m_subscriberPrincipalID = p_subscriberPrincipalID;
		m_resource = p_resource;
		m_eventType = p_eventType;
		m_deliveryType = p_deliveryType;
		m_expirationDate = p_expirationDate;
		m_moduleID = p_moduleID;
	}
	
	/**
	 * Shallow copy: primitive fields are duplicated, but the resource, ID, principal string and
	 * timestamp objects are shared with the original.
	 */
	protected Object clone()
  {
		Object l_clone = null;
		try
		{
			l_clone = super.clone();
		}
		catch (CloneNotSupportedException l_cnse)
    {
			// CloneNotSupported exception will never happen
			XSSLog.log(0, "SubscriptionItem:143", l_cnse.toString());
		}
		return l_clone;
	}

	protected SubscriptionItem()
	{
		// Empty constructor, subscription item is not constructed until you say #initSubscription()
	}

	static
  {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionItem.java#23 $");
	}
}
