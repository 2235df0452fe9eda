package blackboard.platform.reporting.service.impl;

/**
 * Criteria for loading reports.
 */
public class ReportSearch
{
  /**
   * The states of a report run.
   */
  public enum Status
  {
    PENDING, RUNNING, COMPLETE, ERROR
  }
}
