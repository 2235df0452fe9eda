package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * Base interface of cache monitor listeners.
 * 
 * @publish
 */
@PublicAPI
public interface CacheMonitorListener extends MonitorListener {

}
