package blackboard.platform.nautilus.service;

import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;

/**
 * Factory for the DiscoveryManager; the internal discovery manager serves as it.
 */
public class DiscoveryManagerFactory
{
  /**
   * Delegates on every call to the internal factory, so callers get whatever manager that factory
   * returns.
   */
  public static DiscoveryManager getInstance()
  {
    return InternalDiscoveryManagerFactory.getInstance();
  }
}
