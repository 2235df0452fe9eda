package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.ReportParameterizerImpl;

/**
 * Returns the platform's ReportParameterizer.
 */
public class ReportParameterizerFactory
{
  /**
   * Created once, when the class is initialized; every caller shares this instance.
   */
  private static final ReportParameterizer INSTANCE = new ReportParameterizerImpl();

  public static ReportParameterizer getInstance()
  {
    return INSTANCE;
  }
}
