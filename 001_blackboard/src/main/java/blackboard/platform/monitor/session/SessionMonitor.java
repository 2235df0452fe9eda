package blackboard.platform.monitor.session;

import blackboard.platform.monitor.SingletonMonitor;

/**
 * Monitors user sessions: tells its listeners when sessions start and end, and counts the live ones.
 */
public interface SessionMonitor extends SingletonMonitor<SessionMonitorListener>
{
  /**
   * @return the number of sessions started and not yet ended since the monitor was started
   */
  int getNumActiveSessions();
}
