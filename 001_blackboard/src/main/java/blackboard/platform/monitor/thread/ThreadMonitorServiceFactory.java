package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.thread.impl.ThreadMonitorServiceImpl;

/**
 * Gives the thread monitor service.
 */
public class ThreadMonitorServiceFactory
{
  /**
   * One shared service, so every caller gets the same thread monitor.
   */
  private static final ThreadMonitorService INSTANCE = new ThreadMonitorServiceImpl();

  public static ThreadMonitorService getInstance()
  {
    return INSTANCE;
  }
}
