package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * Marker interface extending {@link Monitor}.
 *
 */
@PublicAPI
public interface SingletonMonitor<L extends MonitorListener> extends Monitor<L>
{
}
