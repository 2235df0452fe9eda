package com.bridelin.storageServer.notification;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Describes one way notifications are delivered, such as e-mail: the delivery URLs it handles and
 * how its delivery type is stored.
 */
public interface DeliveryMethodInfo
{
    /** The delivery type code; each delivery method has its own. */
    public int deliveryType();

    /** The delivery type as stored in the database. */
    public String getDBDeliveryType();

    /** Does this method deliver to the URL? */
    public boolean isMethodFor(URL p_deliveryURL);

    /** Are notifications pushed to the subscriber rather than fetched? */
    public boolean isPushDeliveryMethod();

    /**
     * Creates the DeliveryMethod for this kind of delivery; it matches the delivery type code and
     * the URLs that isMethodFor accepts.
     */
    public DeliveryMethod newDeliveryMethod();

    /** The URL notifications for the subscriber are delivered to. */
    public URL newDeliveryURL(Principal p_subscriber) throws MalformedURLException, BridelinException;
}
