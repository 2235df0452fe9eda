package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportProviderServiceImpl;

/**
 * Returns the platform's ReportProviderService.
 */
public class ReportProviderServiceFactory
{
  /**
   * Created once, when the class is initialized; every caller shares this instance.
   */
  private static final ReportProviderService INSTANCE = new ReportProviderServiceImpl();

  public static ReportProviderService getInstance()
  {
    return INSTANCE;
  }
}
