package blackboard.platform.vxi.service;

import blackboard.platform.vxi.service.impl.VirtualInstallationManagerImpl;

/**
 * Returns the VirtualInstallationManager of the system.
 */
public class VirtualInstallationManagerFactory
{
  /**
   * One shared manager; the implementation keeps no state, and every call goes to the loaders.
   */
  private static final VirtualInstallationManager INSTANCE = new VirtualInstallationManagerImpl();

  public static VirtualInstallationManager getInstance()
  {
    return INSTANCE;
  }
}
