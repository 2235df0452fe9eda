package blackboard.platform.nautilus.internal;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A user a notification is addressed to (or sent by), with the user's status for it.
 */
public class NotificationItemRecipient
{
  /**
   * This is the data type under which stored recipient entries are identified.
   */
  public static final DataType DATA_TYPE = new DataType( NotificationItemRecipient.class );

  /**
   * The part the user plays in the notification.
   */
  public static enum Type
  {
    /**
     * One user may hold more than one of these parts for the same notification, each as its own
     * entry.
     */
    SENDER, RECEIVER, ACTOR
  }

  /**
   * Where the notification stands for the user. NEUTER recipients are recorded but not notified.
   */
  public static enum Status
  {
    ACTIVE, SEEN, DISMISSED, NEUTER
  }

  private Id _id;
  /**
   * Holds the id of the notification this entry belongs to.
   */
  private Id _notificationId;
  private Id _userId;
  private Type _type;
  private Status _status;

  public Id getId()
  {
    return _id;
  }

  public void setId( Id id )
  {
    _id = id;
  }

  public Id getNotificationId()
  {
    return _notificationId;
  }

  public void setNotificationId( Id notificationId )
  {
    _notificationId = notificationId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType( Type type )
  {
    _type = type;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus( Status status )
  {
    _status = status;
  }
}
