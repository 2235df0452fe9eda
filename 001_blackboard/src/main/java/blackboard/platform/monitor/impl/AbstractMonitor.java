package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.MonitorListener;

/**
 * Base of monitors: keeps the listeners and counts the events; a monitor is monitoring while it has
 * listeners.
 */
public abstract class AbstractMonitor<E extends MonitorEvent<?>, L extends MonitorListener> implements Monitor<L>
{
  private final MonitorSupport<E, L> _support = new MonitorSupport<E, L>( this );

  public MonitorSupport<E, L> getMonitorSupport()
  {
    return _support;
  }

  /**
   * Senders check this to skip building events nobody would receive.
   */
  public boolean isMonitoring()
  {
    return _support.getNumListeners() > 0;
  }

  public int getNumListeners()
  {
    return _support.getNumListeners();
  }

  public long getNumEvents()
  {
    return _support.getNumEvents();
  }

  public void addMonitorListener( L listener )
  {
    _support.addListener( listener );
  }

  public void removeMonitorListener( L listener )
  {
    _support.removeListener( listener );
  }

  /**
   * Stops the monitor: all its listeners are dropped.
   */
  public void close()
  {
    // Only drops listeners. Taking the monitor out of a service is left to subclasses or
    // MonitorUtil.
    _support.removeAllListeners();
  }

  /**
   * Delivers one event to one listener, calling the listener method that fits the event.
   */
  public abstract void fireEvent( E event, L listener );
}
