package blackboard.platform.nautilus;

import blackboard.platform.nautilus.service.NotificationActors;

/**
 * A notification to register, with the actors (recipients and senders) it is registered for.
 */
public class NotificationRegistrationInfo
{
  private final SimpleNotificationItem _notification;
  private final NotificationActors _actors;

  /**
   * The notification and its actors are held by reference; neither is checked.
   */
  public NotificationRegistrationInfo( SimpleNotificationItem notification, NotificationActors actors )
  {
    _notification = notification;
    _actors = actors;
  }

  public SimpleNotificationItem getNotification()
  {
    return _notification;
  }

  public NotificationActors getActors()
  {
    return _actors;
  }
}
