package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of importing a report package: the package and the report definitions it brought.
 */
public class ImportResults
{
  private final ReportPackage _reportPackage;
  /**
   * Starts empty; filled through the live list getReportDefinitions returns.
   */
  private final List<ReportDefinition> _reportDefinitions = new ArrayList<ReportDefinition>();

  public ImportResults( ReportPackage reportPackage )
  {
    _reportPackage = reportPackage;
  }

  public ReportPackage getReportPackage()
  {
    return _reportPackage;
  }

  public List<ReportDefinition> getReportDefinitions()
  {
    return _reportDefinitions;
  }
}
