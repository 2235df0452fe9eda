package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the ReportParameterizer, which is the implementation registered at its extension point.
 */
public class ReportParameterizerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.reportParameterizer";

  public static ReportParameterizer getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
