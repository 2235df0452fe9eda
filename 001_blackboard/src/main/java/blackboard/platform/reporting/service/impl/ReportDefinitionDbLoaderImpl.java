package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the report definitions a plug-in installed and the report types of a definition.
 */
public class ReportDefinitionDbLoaderImpl extends NewBaseDbLoader<ReportDefinition> implements ReportDefinitionDbLoader
{
  @SuppressWarnings( "unchecked" )
  public List<ReportDefinitionType> loadReportTypeByReportDefinition( ReportDefinition reportDef )
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ReportDefinitionDbMap.TYPE_MAP );
    // reportDef must not be null. Only type rows with this definition's id are read.
    query.addWhere( "reportDefinitionId", reportDef.getId() );
    query.addOrderBy( "name" );
    super.runQuery( query, null );
    // runQuery leaves untyped results in the query, hence the unchecked copy into a typed list.
    return new ArrayList<ReportDefinitionType>( query.getResults() );
  }

  public List<ReportDefinition> loadByPlugIn( Id plugInId, Connection con ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ReportDefinitionDbMap.MAP );
    query.addWhere( "plugInId", plugInId );
    // Ordered by pk1, so the definitions come back in key order.
    query.addOrderBy( "id" );
    return super.loadList( query, con );
  }
}
