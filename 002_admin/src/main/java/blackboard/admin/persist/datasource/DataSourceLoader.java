package blackboard.admin.persist.datasource;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.datasource.DataSourceObjectCount;
import blackboard.base.BbList;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Data loader for data sources and for the counts of the objects they own.
 */
@PublicAPI
public interface DataSourceLoader extends Loader
{
  /**
   * The key the loader is registered under. Default looks it up by this name.
   */
  public final static String TYPE = "DataSourceLoader";

  public DataSource loadByBatchUid(String batchUid) throws PersistenceException;

  /**
   * Loads the system data source.
   */
  public DataSource loadDefault() throws PersistenceException, KeyNotFoundException;

  public BbList<DataSource> loadAll() throws PersistenceException;

  /**
   * Counts the objects of one type owned by the data source; a null status counts every row.
   */
  public DataSourceObjectCount loadAdminObjectCount(String dataSourceBatchUid, DataType dataType, IAdminObject.RowStatus status)
      throws PersistenceException, KeyNotFoundException;

  /**
   * One count per owned type, with the same status argument as loadAdminObjectCount.
   */
  public BbList<DataSourceObjectCount> loadAllAdminObjectCounts(String dataSourceBatchUid, IAdminObject.RowStatus status)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Counts, per type, the enabled objects a disable would change.
   */
  public BbList<DataSourceObjectCount> loadAllAdminObjectCountsForDisable(String dataSourceBatchUid)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Counts, per type, the objects a purge would remove.
   */
  public BbList<DataSourceObjectCount> loadAllAdminObjectCountsForPurge(String dataSourceBatchUid)
      throws PersistenceException, KeyNotFoundException;

  public final static class Default
  {
    /**
     * Looks the loader up again on every call; nothing is kept here.
     */
    public static DataSourceLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the loader registered under TYPE is not a
      // DataSourceLoader.
      return ((DataSourceLoader) pm.getLoader(TYPE));
    }
  }
}
