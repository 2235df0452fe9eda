package blackboard.platform.reporting.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;

import java.sql.Connection;
import java.util.List;

/**
 * Loads report definitions and their data.
 */
public interface ReportDefinitionDbLoader extends Loader
{
  /**
   * The name the loader is registered under; Default.getInstance looks it up by this key.
   */
  public static final String TYPE = "ReportDefinitionDbLoader";

  /**
   * Loads the report types the given report definition belongs to.
   */
  List<ReportDefinitionType> loadReportTypeByReportDefinition( ReportDefinition reportDef ) throws PersistenceException;

  /**
   * Loads the report definitions installed with the plug-in.
   */
  List<ReportDefinition> loadByPlugIn( Id plugInId, Connection con ) throws PersistenceException;

  public static final class Default
  {
    public static ReportDefinitionDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Asks the persistence manager again on each call. The cast holds only while the loader
      // registered under TYPE implements this interface.
      return (ReportDefinitionDbLoader) pm.getLoader( TYPE );
    }
  }
}
