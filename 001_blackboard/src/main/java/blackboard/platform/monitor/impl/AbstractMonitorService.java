package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of monitor services: keeps the monitors registered with the service.
 */
public abstract class AbstractMonitorService<T extends Monitor<?>> implements MonitorService<T>
{
  /**
   * Copy-on-write: iteration sees a snapshot in insertion order, and adding an equal monitor again
   * keeps one.
   */
  private final Set<T> _monitors = new CopyOnWriteArraySet<T>();

  public void addMonitor( T monitor )
  {
    _monitors.add( monitor );
  }

  public void removeMonitor( T monitor )
  {
    _monitors.remove( monitor );
  }

  public Set<T> getRegisteredMonitors()
  {
    return _monitors;
  }
}
