package blackboard.platform.nautilus.service.internal;

import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.service.DiscoveryManager;

/**
 * Discovery manager with the operations used inside the platform.
 */
public interface InternalDiscoveryManager extends DiscoveryManager
{
  /**
   * Removes the notification with the source id and its recipients.
   */
  void removeItem( SourceId sourceId );
}
