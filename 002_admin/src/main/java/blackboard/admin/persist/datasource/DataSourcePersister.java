package blackboard.admin.persist.datasource;

import blackboard.admin.data.datasource.DataSource;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.Calendar;

/**
 * Persister of data sources; also disables and purges the objects a data source owns, and opens
 * and ends snapshot sessions.
 */
@PublicAPI
public interface DataSourcePersister extends Persister
{
  /**
   * The key the persister is registered under. Default looks it up by this name.
   */
  public static final String TYPE = "DataSourcePersister";

  public void create(DataSource dataSource) throws PersistenceException, ValidationException;

  public void modify(DataSource dataSource) throws PersistenceException, ValidationException, KeyNotFoundException;

  public void removeById(Id id) throws PersistenceException, KeyNotFoundException;

  public void removeByBatchUid(String dataSourceBatchUid) throws PersistenceException, KeyNotFoundException;

  /**
   * Disables the objects of every type owned by the data source, only those modified before cal
   * when it is not null.
   */
  public void disableAllAdminObjects(String dataSourceBatchUid, Calendar cal) throws PersistenceException, KeyNotFoundException;

  /**
   * Does for one data type what disableAllAdminObjects does for all, with the same cutoff rule.
   */
  public void disableAdminObjectsByDataType(String dataSourceBatchUid, DataType dataType, Calendar cal)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Removes the disabled objects of every type owned by the data source.
   */
  public void purgeAllAdminObjects(String dataSourceBatchUid, Calendar cal) throws PersistenceException, KeyNotFoundException;

  /**
   * Does for one data type what purgeAllAdminObjects does for all.
   */
  public void purgeAdminObjectsByDataType(String dataSourceBatchUid, DataType dataType, Calendar cal)
      throws PersistenceException, KeyNotFoundException;

  public void purgeSnapshotSessions() throws PersistenceException;

  /**
   * Opens a session and returns its id as a String. The overload below takes the id from the
   * caller.
   */
  public String beginSnapshotSession() throws PersistenceException;

  public void beginSnapshotSession(String sessionId) throws PersistenceException;

  /**
   * Takes the id of a session opened by either beginSnapshotSession.
   */
  public void endSnapshotSession(String sessionId) throws PersistenceException;

  public final static class Default
  {
    /**
     * Looks the persister up again on every call. The cast throws ClassCastException if the
     * persister registered under TYPE is not a DataSourcePersister.
     */
    public static DataSourcePersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return ((DataSourcePersister) pm.getPersister(TYPE));
    }
  }
}
