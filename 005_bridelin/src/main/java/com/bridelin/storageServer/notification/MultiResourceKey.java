/*
 * Aggregation key that identifies a subscriber by principal ID, delivery URL and virtual server,
 * and that reports aggregation type 2.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;

public class MultiResourceKey extends AggregationKey {

	protected MultiResourceKey(String p_subscriberPrincipalID, URL p_deliveryURL, int p_virtualServer) {
		super(p_subscriberPrincipalID, p_deliveryURL, p_virtualServer);
	}

	protected int aggregationType() {
		// The value 2 matches what MultiResourceSubscriptionItem.getAggregationType returns for
		// the items that this key groups.
		return 2;
	}

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/MultiResourceKey.java#20 $");
	}
}
