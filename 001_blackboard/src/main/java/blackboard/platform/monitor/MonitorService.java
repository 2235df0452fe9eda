package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

/**
 * Service definition for server-side monitoring.
 *
 */
@PublicAPI
public interface MonitorService<T extends Monitor<?>>
{
}
