package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportTypeManagerImpl;

/**
 * Returns the platform's ReportTypeManager.
 */
public class ReportTypeManagerFactory
{
  /**
   * Created once when the class is initialized; every caller shares it.
   */
  private static final ReportTypeManager INSTANCE = new ReportTypeManagerImpl();

  public static ReportTypeManager getInstance()
  {
    return INSTANCE;
  }
}
