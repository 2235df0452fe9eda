package blackboard.platform.monitor.db;

import blackboard.platform.monitor.db.impl.ConnectionMonitorServiceImpl;

/**
 * Gives the connection monitor service.
 */
public class ConnectionMonitorServiceFactory
{
  /**
   * Made once when the class loads; every caller shares this service and its monitors.
   */
  private static final ConnectionMonitorService INSTANCE = new ConnectionMonitorServiceImpl();

  public static ConnectionMonitorService getInstance()
  {
    return INSTANCE;
  }
}
