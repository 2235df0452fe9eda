package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportType;

/**
 * Gives access to the known report types.
 */
public interface ReportTypeManager
{
  /**
   * @return the report type of the given name, or null when no such type is known
   */
  ReportType getReportType( String name );
}
