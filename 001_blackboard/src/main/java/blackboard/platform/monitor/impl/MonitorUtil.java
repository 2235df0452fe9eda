package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;

/**
 * Helpers for monitors.
 */
public final class MonitorUtil
{
  private MonitorUtil()
  {
  }

  /**
   * Closes the monitor and takes it out of its service; does nothing for a null monitor.
   */
  public static <T extends Monitor<?>> void closeMonitor( T monitor, MonitorService<T> service )
  {
    if ( monitor == null )
    {
      return;
    }
    // Monitors of other types are not closed, and services of other types keep their registration.
    if ( monitor instanceof AbstractMonitor )
    {
      ( (AbstractMonitor<?, ?>) monitor ).close();
    }
    if ( service instanceof AbstractMonitorService )
    {
      ( (AbstractMonitorService<T>) service ).removeMonitor( monitor );
    }
  }
}
