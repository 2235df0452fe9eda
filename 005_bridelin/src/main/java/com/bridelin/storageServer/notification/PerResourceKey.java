/*
 * Aggregation key for subscriptions of aggregation type 1, the same value
 * PerResourceSubscriptionItem reports. It adds a resource path on top of the subscriber, delivery
 * URL and virtual server that AggregationKey holds.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;

/** PerResourceKey is used to determine which PerResourceNotification
  * that a PerResourceSubscriptionItem should be added to.
  */
public class PerResourceKey extends AggregationKey
{
	@Override
	public String toString()
	{
		return super.toString()+"; resourceFullPath = "+m_resourceFullPath;
	}

    /**
      * @see AggregationKey#AggregationKey(String, URL, int)
      */
    @Deprecated
    protected PerResourceKey(String p_subscriberPrincipalID, URL p_deliveryURL, int p_virtualServer, String l_resourceFullPath)
    {
		super(p_subscriberPrincipalID, p_deliveryURL, p_virtualServer);
		m_resourceFullPath = l_resourceFullPath;
    }

    /**
      * @see AggregationKey#AggregationKey(String, URL, int)
      */
    protected PerResourceKey(String p_subscriberPrincipalID, URL p_deliveryURL, int p_virtualServer)
    {
		// This constructor leaves m_resourceFullPath null, so toString then ends with
		// "resourceFullPath = null".
		super(p_subscriberPrincipalID, p_deliveryURL, p_virtualServer);
    }

    protected int aggregationType()
    {
		return 1;
	}

	@Deprecated
	protected String m_resourceFullPath;

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/PerResourceKey.java#21 $");
	}
}
