package blackboard.platform.nautilus.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the DistributionManager, which is the implementation registered at its extension point.
 */
public class DistributionManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.distributionManager";

  public static DistributionManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
