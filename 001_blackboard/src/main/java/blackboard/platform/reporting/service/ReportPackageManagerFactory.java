package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Factory for the ReportPackageManager, which is the implementation registered at its extension point.
 */
public class ReportPackageManagerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.reportPackageManager";

  public static ReportPackageManager getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_POINT );
  }
}
