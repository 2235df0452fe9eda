/*
 * A Vector of Notification objects whose constructor is protected, so only this package or
 * subclasses create one.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

/** Encapsulates a Vector of Notification(s).
  */
public class NotificationVector extends Vector<Notification>
{
	protected NotificationVector()
	{
		super();
	}

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NotificationVector.java#17 $");
	}
}
