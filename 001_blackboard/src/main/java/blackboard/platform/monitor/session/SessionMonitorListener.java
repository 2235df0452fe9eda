package blackboard.platform.monitor.session;

import blackboard.platform.monitor.MonitorListener;

/**
 * Is told when user sessions start and end.
 */
public interface SessionMonitorListener extends MonitorListener
{
  /**
   * Called for events whose ended flag is false; sessionEnded gets the others.
   */
  void sessionStarted( SessionMonitorEvent event );

  void sessionEnded( SessionMonitorEvent event );
}
