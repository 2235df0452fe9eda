package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

/**
 * Base class of events fired by a cache monitor.
 * 
 * @publish
 */
@PublicAPI
public abstract class CacheMonitorEvent extends MonitorEvent<CacheMonitor> {

  /**
   * Only subclasses can be created; the monitor becomes the source of every cache event.
   */
  public CacheMonitorEvent(CacheMonitor monitor) {
    super(monitor);
  }

}
