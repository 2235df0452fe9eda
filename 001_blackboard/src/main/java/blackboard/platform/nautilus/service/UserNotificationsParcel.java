package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;

import java.util.Collection;

/**
 * The notifications available to a user, with the recipient rows the user has not seen yet.
 */
public class UserNotificationsParcel
{
  private Id _userId;
  private Collection<ExtendedNotificationItem> _availableNotifications;
  private Collection<Id> _unseenRecipients;

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId( Id userId )
  {
    _userId = userId;
  }

  public Collection<ExtendedNotificationItem> getAvailableNotifications()
  {
    return _availableNotifications;
  }

  public void setAvailableNotifications( Collection<ExtendedNotificationItem> availableNotifications )
  {
    _availableNotifications = availableNotifications;
  }

  public Collection<Id> getUnseenRecipients()
  {
    return _unseenRecipients;
  }

  public void setUnseenRecipients( Collection<Id> unseenRecipients )
  {
    _unseenRecipients = unseenRecipients;
  }

  /**
   * All three values are kept as passed, with no copy and no null check. The setters below behave
   * the same way.
   */
  public UserNotificationsParcel( Id userId, Collection<ExtendedNotificationItem> availableNotifications,
                                  Collection<Id> unseenRecipients )
  {
    _userId = userId;
    _availableNotifications = availableNotifications;
    _unseenRecipients = unseenRecipients;
  }
}
