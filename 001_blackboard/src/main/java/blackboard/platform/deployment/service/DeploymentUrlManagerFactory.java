package blackboard.platform.deployment.service;

import blackboard.platform.deployment.service.impl.DeploymentUrlManagerImpl;

/**
 * Factory for the platform's DeploymentUrlManager.
 */
public class DeploymentUrlManagerFactory
{
  /**
   * Created once at class load and shared by all callers.
   */
  private static final DeploymentUrlManager INSTANCE = new DeploymentUrlManagerImpl();

  public static DeploymentUrlManager getInstance()
  {
    return INSTANCE;
  }
}
