package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the BundledReportDefinitionManager, which is the implementation registered at its extension point.
 */
public class BundledReportDefinitionManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.bundledReportDefinitionManager";

  public static BundledReportDefinitionManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
