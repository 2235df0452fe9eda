/*
 * Read-only holder for a subscription's subscriber, delivery type, event type, module and expiry,
 * filled by SubscriptionEvent from a SubscriptionItem for listeners to read.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Timestamp;

public class SubscriptionInfo
{
	public SubscriptionInfo(String p_subscriberPrincipalID, int p_deliveryType, int p_eventType, int p_moduleId, Timestamp p_expirationDate)
	{
		m_subscriberPrincipalID = p_subscriberPrincipalID;
		m_deliveryType = p_deliveryType;
		m_eventType = p_eventType;
		m_moduleId = p_moduleId;
		// A null expiration date is kept as is; SubscriptionItem uses null for a subscription that
		// does not expire.
		m_expirationDate = p_expirationDate;
	}

	public String getSubscriberPrincipalID()
	{
		return m_subscriberPrincipalID;
	}

	public int getDeliveryType()
	{
		return m_deliveryType;
	}
	
	public int getEventType()
	{
		return m_eventType;
	}
	
	public int getModuleId()
	{
		return m_moduleId;
	}
	
	public Timestamp getExpirationDate()
	{
		return m_expirationDate;
	}
	
	/**
	 * Produces the one-line summary that SubscriptionEventListener writes to its trace log.
	 */
	public String toString()
	{
		String l_s = "Subscriber principal ID = " + m_subscriberPrincipalID
					+ "; eventType = " + m_eventType
					+ "; deliveryType = " + m_deliveryType
					+ "; expirationDate = " + m_expirationDate
					+ "; moduleID = " + m_moduleId;
		return l_s;
	}

	private String m_subscriberPrincipalID;
	private int m_deliveryType;
	private int m_eventType;
	private int m_moduleId;
	private Timestamp m_expirationDate;
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionInfo.java#2 $");
	}
}
