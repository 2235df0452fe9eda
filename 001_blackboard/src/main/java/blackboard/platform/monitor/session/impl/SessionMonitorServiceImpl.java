package blackboard.platform.monitor.session.impl;

import blackboard.platform.monitor.session.SessionMonitor;
import blackboard.platform.monitor.session.SessionMonitorService;

/**
 * Session monitor service with a single monitor.
 */
public class SessionMonitorServiceImpl implements SessionMonitorService
{
  /**
   * Not registered with any service set; this service alone holds the monitor.
   */
  private final SessionMonitorImpl _monitor = new SessionMonitorImpl();

  public SessionMonitor getMonitor()
  {
    return _monitor;
  }
}
