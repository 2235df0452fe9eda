package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.BundledReportDefinitionManagerImpl;

/**
 * Returns the platform's BundledReportDefinitionManager.
 */
public class BundledReportDefinitionManagerFactory
{
  /**
   * Built once at class load and shared by all callers, unlike the registry factory.
   */
  private static final BundledReportDefinitionManager INSTANCE = new BundledReportDefinitionManagerImpl();

  public static BundledReportDefinitionManager getInstance()
  {
    return INSTANCE;
  }
}
