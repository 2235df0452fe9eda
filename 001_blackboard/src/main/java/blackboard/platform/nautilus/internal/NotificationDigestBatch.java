package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The notifications summarised in each user's digest, by user id.
 */
public class NotificationDigestBatch
{
  /**
   * A LinkedHashMap keeps users in the order they were first added, so digests are visited in that
   * order.
   */
  private final Map<Id, List<NotificationDistributionInfo>> _digests = new LinkedHashMap<Id, List<NotificationDistributionInfo>>();

  public void add( Id userId, NotificationDistributionInfo info )
  {
    List<NotificationDistributionInfo> infos = _digests.get( userId );
    // The first info for a user creates that user's list; later infos are appended in the order
    // they arrive.
    if ( infos == null )
    {
      infos = new ArrayList<NotificationDistributionInfo>();
      _digests.put( userId, infos );
    }
    infos.add( info );
  }

  public Map<Id, List<NotificationDistributionInfo>> getDigests()
  {
    return _digests;
  }
}
