/*
 * Notification that carries the time of its last delivery attempt and the time it may be sent. One
 * constructor creates a fresh pending notification with a new sequence-based ID. The other
 * rebuilds one from stored column values, decoding their text codes. Equality and hashing both
 * rest on toString, so they stay consistent with each other.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;

public class PushNotification extends Notification
{
	@Override
	public String toString()
	{
		// Both dates print through toGMTString, which keeps whole seconds only, so differences
		// below one second in these dates do not affect equality.
		return super.toString()+
			"; previousAttempt = "+((m_previousAttempt == null)?"null":m_previousAttempt.toGMTString())+
			"; notificationDate = "+((m_notificationDate == null)?"null":m_notificationDate.toGMTString());
	}

	// two notifications are equal when their string forms are equal
	@Override
	public boolean equals(Object p_o)
	{
		// Delegates to the typed overload, which compares the full string forms, including the
		// superclass part.
		return p_o != null && p_o instanceof PushNotification && equals((PushNotification)p_o);
	}

	public boolean equals(PushNotification p_n)
	{
		return p_n != null && toString().equals(p_n.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	/**
	 * Creates a new Notification.
	 */
	protected PushNotification(Timestamp p_eventDate, String p_subscriberPrincipalID, String p_subscriberDisplayName, String p_subscriberLanguage, int p_resourceVirtualServer, String p_resourceFullPath, int p_eventType, int p_deliveryType, URL p_deliveryURL, int p_aggregationType, String p_userDisplayName, EventDetails p_details, Timestamp p_notificationDate, int p_sourceModuleID) throws InternalException
	{
		// NotificationID's no-argument constructor draws the next value of the xy_notifications
		// sequence, so each new notification gets a fresh ID and the call may throw
		// InternalException.
		m_notificationID = new NotificationID();

		m_eventDate = p_eventDate;

		m_subscriberPrincipalID = p_subscriberPrincipalID;
		m_subscriberDisplayName = p_subscriberDisplayName;
		m_subscriberLanguage = p_subscriberLanguage;
		m_resourceVirtualServer = p_resourceVirtualServer;
		m_resourceFullPath = p_resourceFullPath;

		m_eventType = p_eventType;
		m_deliveryType = p_deliveryType;
		m_deliveryURL = p_deliveryURL;

		m_aggregationType = p_aggregationType;
		// New notifications start PENDING, with no failures and no previous attempt.
		m_state = NotificationState.PENDING;
		m_failures = 0;
		m_userDisplayName = p_userDisplayName;
		m_details = p_details;

		m_previousAttempt = null;
		m_notificationDate = p_notificationDate;

		m_moduleID = p_sourceModuleID;
	}

	protected PushNotification(int p_notificationID, Timestamp p_eventDate, String p_subscriberPrincipalID, String p_subscriberDisplayName, String p_subscriberLanguage, int p_resourceVirtualServer, String p_resourceFullPath, String p_eventType, String p_deliveryType, String p_deliveryURL, String p_aggregationType, String p_state, int p_failures, String p_userDisplayName, String p_detail0, String p_detail1, String p_detail2, String p_detail3, Timestamp p_previousAttempt, Timestamp p_notificationDate, int p_sourceModuleID) throws MalformedURLException
	{
		m_notificationID = new NotificationID(p_notificationID);
		m_eventDate = p_eventDate;

		m_subscriberPrincipalID = p_subscriberPrincipalID;
		m_subscriberDisplayName = p_subscriberDisplayName;
		m_subscriberLanguage = p_subscriberLanguage;
		m_resourceVirtualServer = p_resourceVirtualServer;
		m_resourceFullPath = p_resourceFullPath;

		// Each stored code maps back through its enumFromDB. For the state, "WIP" gives
		// IN_PROGRESS (4), and an unknown code throws IllegalArgumentException.
		m_eventType = EventType.enumFromDB(p_eventType);
		m_deliveryType = DeliveryType.enumFromDB(p_deliveryType);
		// A malformed stored URL makes this constructor throw MalformedURLException.
		m_deliveryURL = new URL(p_deliveryURL);
		m_aggregationType = AggregationType.enumFromDB(p_aggregationType);
		m_state = NotificationState.enumFromDB(p_state);
		m_failures = p_failures;
		m_userDisplayName = p_userDisplayName;
		// The four stored detail columns go into positions 0 to 3 of a new EventDetails.
		m_details = new EventDetails();
		m_details.setElementAt(p_detail0, 0);
		m_details.setElementAt(p_detail1, 1);
		m_details.setElementAt(p_detail2, 2);
		m_details.setElementAt(p_detail3, 3);

		m_previousAttempt = p_previousAttempt;

		m_notificationDate = p_notificationDate;

		m_moduleID = p_sourceModuleID;
	}

	protected Timestamp m_previousAttempt;
	protected Timestamp m_notificationDate;

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/PushNotification.java#28 $");
	}
}
