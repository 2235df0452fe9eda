/*
 * Abstract key that groups notifications for aggregated delivery by subscriber principal ID,
 * delivery URL and virtual server, with subclasses supplying the aggregation type. The aggregated
 * delivery path reads a key's delivery URL to pick the delivery method, then fetches the
 * notifications the key selects and delivers them together.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.net.URL;

/**
 * Represents a set of notifications to a user that
 * may be aggregated into a single delivery.
 */
public abstract class AggregationKey {
  protected String    m_subscriberPrincipalID;
  protected URL       m_deliveryURL;
  protected int       m_virtualServer;
  /**
   * Includes the subclass's aggregationType() result, so the string shows which kind of
   * aggregation the key belongs to.
   */
  public String toString() {
    return new StringBuffer().append("subscriberPrincipalID = ").append(m_subscriberPrincipalID)
                             .append("; deliveryURL = ").append(m_deliveryURL)
                             .append("; virtualServer = ").append(m_virtualServer)
                             .append("; aggregationType = ").append(aggregationType())
                             .toString();
  }
  /**
   * Subclasses return one of the AggregationType constants.
   */
  protected abstract int aggregationType();
  /**
   * Stores the arguments as given, without checks, so null values pass through unchanged.
   */
  protected AggregationKey(final String p_subscriberPrincipalID,
                        final URL p_deliveryURL,
                        final int p_virtualServer) {
    m_subscriberPrincipalID = p_subscriberPrincipalID;
    m_deliveryURL = p_deliveryURL;
    m_virtualServer = p_virtualServer;
  }
 static{
	 ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/AggregationKey.java,v 51.1 2005/11/15 02:06:50 cdeveloper Exp $");
 }
}
