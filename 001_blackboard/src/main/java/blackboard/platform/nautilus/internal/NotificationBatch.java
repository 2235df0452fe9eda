package blackboard.platform.nautilus.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification and the distribution details of each of its recipients, sent as one batch.
 */
public class NotificationBatch
{
  private final NotificationItem _notification;
  /**
   * The list starts empty. The getter returns this same list, so items added to it become part of
   * the batch.
   */
  private final List<NotificationDistributionInfo> _distributionInfos = new ArrayList<NotificationDistributionInfo>();

  public NotificationBatch( NotificationItem notification )
  {
    _notification = notification;
  }

  public NotificationItem getNotification()
  {
    return _notification;
  }

  public List<NotificationDistributionInfo> getDistributionInfos()
  {
    return _distributionInfos;
  }
}
