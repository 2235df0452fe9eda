package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the DeploymentUrlManager, which is the implementation registered at its extension
 * point.
 */
public class DeploymentUrlManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.deploymentUrlManager";

  public static DeploymentUrlManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
