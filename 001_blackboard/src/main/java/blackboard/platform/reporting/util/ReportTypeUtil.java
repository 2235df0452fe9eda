/*
 * Decides whether a report definition counts as an outcomes report. It loads the definition's
 * report type entries from the database and looks up each one by name in the report type manager.
 * It stops at the first type that says it is an outcomes report.
 */
package blackboard.platform.reporting.util;

import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import blackboard.util.CollectionUtils;

import java.util.List;

/**
 * Utility class to lookup report types. 
 *
 */
public class ReportTypeUtil
{
  
  /**
   * hide the constructor, this class is a utility class, no instantiation is ever necessary
   */
  private ReportTypeUtil()
  { }
  

  public static boolean isOutcomesReport(ReportDefinition reportDef)
  {
    boolean isOutcomesReport = false;

    try
    {
      List<ReportDefinitionType> typeList = ReportDefinitionDbLoader.Default.getInstance().loadReportTypeByReportDefinition(reportDef);
      // An empty list leaves the result false.
      if (CollectionUtils.notEmpty(typeList))
      {
        for (ReportDefinitionType reportDefType : typeList)
        {
          ReportType type = ReportTypeManagerFactory.getInstance().getReportType(reportDefType.getName());
          if (type.isOutcomesReport())
          {
            isOutcomesReport = true;
            // One matching type is enough, so the remaining entries are not looked up.
            break;
          }
        }
      }
    }
    catch (PersistenceException e)
    {
      // A persistence failure is logged, and the definition is then treated as not an outcomes
      // report.
      LogService log = LogServiceFactory.getInstance();
      log.logError("Failed to lookup report", e);
    }

    return isOutcomesReport;
  }
}
