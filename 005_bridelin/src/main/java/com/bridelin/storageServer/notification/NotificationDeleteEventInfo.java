/*
 * Exposes the state of ImmediateDeleteEventInfo through public accessors, each forwarding to a
 * matching internal method of the superclass. Loading the class registers a version identifier
 * string with ClassVersionCache.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.events.ImmediateDeleteEventInfo;

import java.util.Vector;

public class NotificationDeleteEventInfo extends ImmediateDeleteEventInfo
{
  /**
   * Runs once when the class is initialised, so registration happens before any static or instance
   * call.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/storageServer/notification/NotificationDeleteEventInfo.java#1 $");
  }

  /**
   * Static, unlike the getters, so it is not tied to one event instance.
   */
  public static void setNotification(boolean p_on)
  {
    internalSetNotification(p_on);
  }

  public NotificationDeleteEventInfo(Context p_context)
  {
    super(p_context);
  }

  public int getID()
  {
    return internalGetID();
  }

  public String getDocstoreName()
  {
    return internalGetDocstoreName();
  }

  public boolean isDeleted()
  {
    return internalIsDeleted();
  }

  /**
   * Returns a raw Vector, so the element type is not fixed here.
   */
  public Vector getReadPrincipalIDs()
  {
    return internalGetReadPrincipalIDs();
  }

  public boolean hasSubscriptions()
  {
    return internalHasSubscriptions();
  }

  public Subscription[] getSubscriptions()
  {
    return internalGetSubscriptions();
  }
}
