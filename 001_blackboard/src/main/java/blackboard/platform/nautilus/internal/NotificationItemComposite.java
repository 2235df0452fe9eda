package blackboard.platform.nautilus.internal;

import blackboard.platform.nautilus.service.NotificationActors;

/**
 * A notification item together with the actors (recipients and senders) it is stored for.
 */
public class NotificationItemComposite
{
  private final NotificationItem _notificationItem;
  private final NotificationActors _actors;

  public NotificationItemComposite( NotificationItem notificationItem, NotificationActors actors )
  {
    _notificationItem = notificationItem;
    _actors = actors;
  }

  public NotificationItem getNotificationItem()
  {
    return _notificationItem;
  }

  public NotificationActors getActors()
  {
    return _actors;
  }
}
