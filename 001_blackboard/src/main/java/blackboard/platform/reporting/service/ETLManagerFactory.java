package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ETLManagerImpl;

/**
 * This class returns an instance of the ETLManager interface.
 *
 */
public class ETLManagerFactory
{
  //=========
  // Accessor
  //=========

  /**
   * Returns an ETLManager implementation.
   */
  public static ETLManager getInstance()
  {
    // A new implementation is created on every call; no instance is shared.
    return new ETLManagerImpl();
  }
}
