package blackboard.platform.nautilus.service;

import blackboard.platform.nautilus.service.impl.DistributionManagerImpl;

/**
 * Factory for the DistributionManager: the platform's distribution manager.
 */
public class DistributionManagerFactory
{
  /**
   * Created once when the class loads; every caller gets this same instance.
   */
  private static final DistributionManager INSTANCE = new DistributionManagerImpl();

  public static DistributionManager getInstance()
  {
    return INSTANCE;
  }
}
