package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportPackageManagerImpl;

/**
 * Returns the platform's ReportPackageManager.
 */
public class ReportPackageManagerFactory
{
  /**
   * Created once, when the class is initialized; every caller shares this instance.
   */
  private static final ReportPackageManager INSTANCE = new ReportPackageManagerImpl();

  public static ReportPackageManager getInstance()
  {
    return INSTANCE;
  }
}
