package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

/**
 * A notification as seen by one of its recipients, with the recipient and the status it has for them.
 */
public class ExtendedNotificationItem extends NotificationItem
{
  private Id _recipientId;
  /**
   * This is a separate value from the recipient id above; each has its own setter.
   */
  private Id _recipientUserId;
  /**
   * The status applies to this recipient only. Other recipients of the same notification may have
   * other statuses.
   */
  private NotificationItemRecipient.Status _recipientStatus;

  public Id getRecipientId()
  {
    return _recipientId;
  }

  public void setRecipientId( Id recipientId )
  {
    _recipientId = recipientId;
  }

  public Id getRecipientUserId()
  {
    return _recipientUserId;
  }

  public void setRecipientUserId( Id recipientUserId )
  {
    _recipientUserId = recipientUserId;
  }

  public NotificationItemRecipient.Status getRecipientStatus()
  {
    return _recipientStatus;
  }

  public void setRecipientStatus( NotificationItemRecipient.Status recipientStatus )
  {
    _recipientStatus = recipientStatus;
  }
}
