package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.service.ReportTypeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's report types, kept in report_type.
 */
public class ReportTypeManagerImpl implements ReportTypeManager
{
  @Override
  public ReportType getReportType( String name )
  {
    final List<ReportType> types = new ArrayList<ReportType>();
    JdbcQueryHelper.get( "select name, title_key, outcomes_ind from report_type where name = ?" ).setString( 1, name )
        .forEach( new JdbcQueryHelper.PerRow()
        {
          @Override
          public void row( JdbcQueryHelper q )
          {
            types.add( new ReportType( q.getString( 1 ), q.getString( 2 ), q.getYesNo( 3, false ) ) );
          }
        } );
    // No matching row gives null. If several rows share the name, the first one the database
    // returns is used, since the query has no order.
    return types.isEmpty() ? null : types.get( 0 );
  }
}
