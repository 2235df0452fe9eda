package blackboard.platform.registry;

import blackboard.platform.registry.impl.SystemRegistryEntryManagerImpl;

/**
 * Returns a SystemRegistryEntryManager.
 */
public class SystemRegistryEntryManagerFactory
{
  public static SystemRegistryEntryManager getInstance()
  {
    // Each call builds a new manager, so callers never share an instance.
    return new SystemRegistryEntryManagerImpl();
  }
}
