package com.bridelin.storageServer.notification;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/** SubscriptionAddedListener
  */
public interface SubscriptionAddedListener extends EventListener
{
	/**
	 * Raised when a subscription has been added.
	 * @param p_context    Context of the request that created the subscription.
	 * @param p_event      SubscriptionAddedEvent containing details of the subscription.
	 */
	void subscriptionAdded(Context p_context, SubscriptionAddedEvent p_event);

}
