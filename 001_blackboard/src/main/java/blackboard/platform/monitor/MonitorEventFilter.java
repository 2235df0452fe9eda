package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * Lets a caller choose which monitor events to accept; the rule lives entirely in each
 * implementation.
 */
@PublicAPI
public interface MonitorEventFilter<E extends MonitorEvent<?>>
{
  /**
   * Determine if a {@code MonitorEvent} 'passes' this filter.
   *
   * @return {@code true} if the event is accepted by this filter.
   */
  public boolean accepts(E event);
}
