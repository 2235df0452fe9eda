package blackboard.platform.integration.service;

import blackboard.platform.integration.service.impl.LmsTabModuleManagerImpl;

/**
 * Returns the platform's LmsTabModuleManager.
 */
public class LmsTabModuleManagerFactory
{
  public static LmsTabModuleManager getInstance()
  {
    return Holder.INSTANCE;
  }

  /**
   * The instance is created once, when getInstance first touches this class, through class
   * initialisation.
   */
  private static class Holder
  {
    static final LmsTabModuleManager INSTANCE = new LmsTabModuleManagerImpl();
  }
}
