package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.List;

/**
 * Runnable task that fires the {@link CacheStatsUpdateEvent} to all of the registered cache monitors.
 */
public class CacheMonitorUpdateTask extends SingletonTimerTask {

  /**
   * The lock name ties this task to one running instance through SingletonTimerTask.
   */
  private static final String LOCK_ID = "bb.monitor.cache";

  /**
   * Default Constructor
   */
  public CacheMonitorUpdateTask() {
    super(LOCK_ID);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.util.singleton.SingletonTimerTask#execute()
   */
  @Override
  public void execute() throws Exception {
    executeImmediate();
  }

  /**
   * Executes the task logic immediately within the same thread.
   */
  public static void executeImmediate() {
    CacheMonitorService service = CacheMonitorServiceFactory.getInstance();
    List<String> cacheNames = service.getCacheNames();
    for (String cacheName : cacheNames) {
      CacheMonitorImpl monitor = (CacheMonitorImpl) service.getMonitor(cacheName);
      if (monitor.isMonitoring()) {
        // Only send event if someone is actually listening.
        monitor.getMonitorSupport().fireEvent(new CacheStatsUpdateEvent(monitor));
      }
    }
  }

}
