package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * A <code>Monitor</code> is an object which monitors a target and notifies
 * {@code MonitorListeners} of events of interest. The event types listened
 * for, the rules for monitoring and the conditions which trigger notification,
 * are implementation specific.
 *
 */
@PublicAPI
public interface Monitor<L extends MonitorListener>
{

  /**
   * Returns {@code true} if the monitor is actively monitoring.
   */
  boolean isMonitoring();

  /**
   * Returns the number of MonitorListeners
   */
  int getNumListeners();

  /**
   * Returns the number of {@code MonitorEvents} posted.
   */

  long getNumEvents();

  /**
   * Adds a {@code MonitorListener} to the {@code Monitor} to be
   * notified of Monitor events.
   *
   * @param listener
   *          the listener to add.
   */
  public void addMonitorListener(L listener);

  /**
   * Removes a previously added {@code MonitorListener}.
   *
   * @param listener
   *          the listener to be removed.
   */
  public void removeMonitorListener(L listener);
}
