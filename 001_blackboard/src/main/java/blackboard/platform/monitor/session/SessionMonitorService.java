package blackboard.platform.monitor.session;

import blackboard.platform.monitor.MonitorService;

/**
 * Gives the session monitor.
 */
public interface SessionMonitorService extends MonitorService<SessionMonitor>
{
  /**
   * The implementation here returns the same monitor on every call.
   */
  SessionMonitor getMonitor();
}
