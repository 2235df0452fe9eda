package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SourceId;

/**
 * What notification modules use to publish the items users are notified about.
 */
public interface DiscoveryManager
{
  /**
   * @return the notification with the source id, null when there is none
   */
  DiscoverableItem getNotification( SourceId sourceId );

  /**
   * Notifies the receivers that the item has become available.
   *
   * @param senders who the notification comes from
   * @param receivers who is notified
   * @param recipientDeletionPolicy what happens to the recipients of earlier notifications about the item
   */
  void addAvailableNotification( AvailableItem item, NotificationActors senders, NotificationActors receivers,
                                 DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy );

  /**
   * Notifies the receivers about the item for the period it is scheduled for.
   */
  void addScheduledNotification( SchedulableItem item, NotificationActors senders, NotificationActors receivers,
                                 DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy );

  /**
   * Removes the notifications about the source object under the parent.
   */
  void removeByParentPk1AndSourcePk1( Id parentId, Id sourceId );
}
