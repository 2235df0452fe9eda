package com.bridelin.storageServer.api;

import java.sql.Timestamp;

/**
 * A user's subscription to notifications about changes to a file system entry.
 */
public interface Subscription
{
	/**
	 * The expiration date of a subscription that never expires.
	 */
	public static final Timestamp DOES_NOT_EXPIRE = null;

	/**
	 * @return the expiration date, or DOES_NOT_EXPIRE.
	 */
	Timestamp getExpirationDate();

	/**
	 * Numeric identifier of this subscription.
	 */
	int getID();

	/**
	 * @return the entry subscribed to.
	 */
	FileSystemEntry getResource();

	/**
	 * Principal ID of the user who subscribed.
	 */
	String getSubscriberPrincipalID();
}
