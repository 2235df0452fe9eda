package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportDefinitionManagerImpl;

/**
 * Returns the platform's ReportDefinitionManager.
 */
public class ReportDefinitionManagerFactory
{
  public static ReportDefinitionManager getInstance()
  {
    return Holder.INSTANCE;
  }

  /**
   * The holder defers creating the manager until the first getInstance call. Class initialization
   * makes that happen once.
   */
  private static class Holder
  {
    static final ReportDefinitionManager INSTANCE = new ReportDefinitionManagerImpl();
  }
}
