package blackboard.platform.reporting.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.reporting.ReportType;

import java.util.Collection;

/**
 * Factory for the ReportTypeManager. The report types are those registered at the report type
 * extension point.
 */
public class ReportTypeManagerFactory
{
  private static final String REPORT_TYPE_EXT_POINT_ID = "blackboard.platform.reportType";

  private static final ReportTypeManager INSTANCE = new ReportTypeManager()
  {
    public ReportType getReportType( String name )
    {
      Collection<ReportType> types = ExtensionRegistryFactory.getInstance().getExtensions( REPORT_TYPE_EXT_POINT_ID );
      for ( ReportType type : types )
      {
        if ( type.getName().equals( name ) )
        {
          return type;
        }
      }
      return null;
    }
  };

  public static ReportTypeManager getInstance()
  {
    return INSTANCE;
  }
}
