package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheStatusEvent;

/**
 * Periodic event telling cache status listeners that the statistics of a cache were updated.
 */
public class CacheStatsUpdateEvent extends CacheStatusEvent
{
  /**
   * Carries only the monitor; listeners read the updated statistics from it.
   */
  public CacheStatsUpdateEvent( CacheMonitor cacheMonitor )
  {
    super( cacheMonitor );
  }
}
