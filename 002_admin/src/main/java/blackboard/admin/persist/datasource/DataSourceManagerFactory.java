package blackboard.admin.persist.datasource;

import blackboard.admin.data.datasource.DataSource;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Calendar;

/**
 * Gives the DataSourceManager, which works through the registered data source loader and
 * persister.
 */
public final class DataSourceManagerFactory
{
  /**
   * A single shared instance with no state. Every call looks up the loader or persister again
   * through its Default.
   */
  private static final DataSourceManager INSTANCE = new DataSourceManager()
  {
    public DataSource loadByBatchUid(String batchUid) throws PersistenceException
    {
      return DataSourceLoader.Default.getInstance().loadByBatchUid(batchUid);
    }

    public void disableAll(String dataSourceBatchUid, Calendar cutoff) throws PersistenceException, KeyNotFoundException
    {
      DataSourcePersister.Default.getInstance().disableAllAdminObjects(dataSourceBatchUid, cutoff);
    }

    public void purgeAll(String dataSourceBatchUid, Calendar cutoff) throws PersistenceException, KeyNotFoundException
    {
      DataSourcePersister.Default.getInstance().purgeAllAdminObjects(dataSourceBatchUid, cutoff);
    }

    // The table name of the entity is never read here. Only its data type reaches the persister.
    public void disableEntity(String dataSourceBatchUid, DataSourceManager.EntityType entity, Calendar cutoff)
        throws PersistenceException, KeyNotFoundException
    {
      DataSourcePersister.Default.getInstance().disableAdminObjectsByDataType(dataSourceBatchUid, entity.getDataType(), cutoff);
    }

    public void purgeEntity(String dataSourceBatchUid, DataSourceManager.EntityType entity, Calendar cutoff)
        throws PersistenceException, KeyNotFoundException
    {
      DataSourcePersister.Default.getInstance().purgeAdminObjectsByDataType(dataSourceBatchUid, entity.getDataType(), cutoff);
    }
  };

  /**
   * No instances; getInstance gives the shared manager.
   */
  private DataSourceManagerFactory()
  {
  }

  public static DataSourceManager getInstance()
  {
    return INSTANCE;
  }
}
