package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;

import java.sql.Timestamp;

/** A SubscriptionItem for the PerResource aggregation type.
  */
public class PerResourceSubscriptionItem extends SubscriptionItem
{
	/**
	 * @see SubscriptionItem#getAggregationType()
	 */
	public int getAggregationType()
	{
		// Must equal PerResourceKey.aggregationType so items reach the matching per-resource
		// notification.
		return 1;
	}

	/**
	 * Creates a SubscriptionItem for the PerResource aggregation type.
	 */
	protected PerResourceSubscriptionItem(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_eventType, int p_deliveryType, Timestamp p_expirationDate, int p_moduleID)
	{
		initPerResourceSubscriptionItem(p_subscriptionID, p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType, p_deliveryType, p_expirationDate, p_moduleID);
	}

	/**
	 * Creates a SubscriptionItem for the PerResource aggregation type with a new SubscriptionID.
	 */
	protected PerResourceSubscriptionItem(int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_eventType, int p_deliveryType, Timestamp p_expirationDate, int p_moduleID) throws InternalException
	{
		// Fetches a new SubscriptionID from its sequence, which can throw InternalException.
		initPerResourceSubscriptionItem(new SubscriptionID(), p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType, p_deliveryType, p_expirationDate, p_moduleID);
	}

	/**
	 * Returns the earliest time that a notification can occur given an event
	 * time for the source resource.
	 *
	 * In the case of PerResource subscriptions, there is a delay between the
	 * event and the firing of the notification.  The delay is specified by
	 * {@link Parameters#getNotificationMinimumDelaySeconds()}.
	 */
	protected java.sql.Timestamp getNotificationDate(java.sql.Timestamp p_eventTime)
	{
		// Adds the minimum delay in milliseconds to the event time; for example, an event at time
		// T with a 60 second delay gives T plus 60000 ms. The multiplication is done in whatever
		// type the parameter returns.
		return new java.sql.Timestamp( p_eventTime.getTime() + Parameters.getNotificationMinimumDelaySeconds() * 1000);
	}

	private void initPerResourceSubscriptionItem(SubscriptionID p_subscriptionID, int p_subscriptionGroup, String p_subscriberPrincipalID, FileSystemEntry p_resource, int p_eventType, int p_deliveryType, Timestamp p_expirationDate, int p_moduleID)
	{
		initSubscription(p_subscriptionID, p_subscriptionGroup, p_subscriberPrincipalID, p_resource, p_eventType, p_deliveryType, p_expirationDate, p_moduleID);
	}

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/PerResourceSubscriptionItem.java#23 $");
	}
}
