/*
 * Callback contract for reacting to a deleted subscription, given the caller's context and the
 * event.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.security.api.Context;

import java.util.EventListener;

public interface SubscriptionDeletedListener extends EventListener
{
	public void subscriptionDeleted(Context p_context, SubscriptionDeletedEvent p_event);
}
