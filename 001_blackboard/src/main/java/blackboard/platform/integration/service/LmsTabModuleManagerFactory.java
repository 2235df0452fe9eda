package blackboard.platform.integration.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the LmsTabModuleManager, which is the implementation registered at its extension
 * point.
 */
public class LmsTabModuleManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.integration.lmsTabModuleManager";

  public static LmsTabModuleManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
