package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the ReportDefinitionManager, which is the implementation registered at its extension point.
 */
public class ReportDefinitionManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.reportDefinitionManager";

  public static ReportDefinitionManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
