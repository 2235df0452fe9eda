/*
 * Runs caller-supplied work while holding a database lock that a stored procedure seizes on a
 * pooled default connection. Both public methods pass the name of the shared or exclusive seize
 * procedure to performLockWork. performLockWork seizes through SeizeQuery and runs the work only
 * when a non-zero lock id comes back. It then releases that id on the same connection and returns
 * the connection. Failures in seizing or in the work are logged and rethrown unchecked.
 */
package blackboard.platform.sharablelock.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.platform.sharablelock.SharableLockManager;
import blackboard.platform.sharablelock.SharableLockWork;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class SharableLockManagerImpl implements SharableLockManager
{

  private static final String POLLING_INTERVAL = "polling_interval";

  private static final String RESOURCE_NAME = "resource_name";

  private static final String SHARABLE_LOCK_RELEASE = "sharable_lock_release";

  private static final String SHARABLE_LOCK_SEIZE_SHARED = "sharable_lock_seize_shared";

  private static final String SHARABLE_LOCK_SEIZE_EXCLUSIVE = "sharable_lock_seize_exclusive";

  private static final String LOCK_ID = "lock_id";

  @Override
  public boolean performExclusiveLockWork(String resourceName, int pollingInterval, SharableLockWork work)
  {
    return performLockWork(SHARABLE_LOCK_SEIZE_EXCLUSIVE,resourceName,pollingInterval,work);
  }

  @Override
  public boolean performSharedLockWork(String resourceName, int pollingInterval, SharableLockWork work)
  {
    return performLockWork(SHARABLE_LOCK_SEIZE_SHARED,resourceName,pollingInterval,work);
  }

  private boolean performLockWork(String sprocName, String resourceName, int pollingInterval, SharableLockWork work)
  {
    // Checked only when assertions are enabled; the 0 to 60 range is the one the interface
    // documents.
    assert pollingInterval > -1 && pollingInterval < 61;
    
    // Starts at 0 so the finally block skips the release when the seize threw or returned no lock.
    long lockId = 0L;
    Connection con = null;
    try
    {
      con = ConnectionManager.getDefaultConnection();

      lockId = seizeLock(sprocName,resourceName,pollingInterval,con);
      // A returned id of 0 counts as a failed seize: the work is not run, false is returned, and
      // the finally block only hands the connection back.
      if(lockId == 0L)
      {
        return false;
      }
      
      work.run();
      
      return true;
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Error performing locked work for " + resourceName,e);
      // Checked exceptions from the seize or the work surface as RuntimeException; the finally
      // block still runs first.
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        if(lockId != 0L)
        {
          // The lock is released on con, whose session seized it, before con goes back to the
          // pool. If the release throws from here, that exception replaces any exception already
          // thrown by the work.
          releaseLock(lockId,con);
        }
      }
      finally
      {
        if(null != con)
        {
          // Runs whether the work succeeded, failed or never ran, so the pooled connection is
          // returned on every path.
          ConnectionManager.releaseDefaultConnection(con);
        }
      }
    }
  }

  private long seizeLock(String sprocName, String resourceName, int pollingInterval, Connection con) throws PersistenceException
  {

    // The query carries both inputs and captures the procedure's lock_id output for seizeLock to
    // return.
    SeizeQuery q = new SeizeQuery(sprocName,resourceName,pollingInterval);
    q.run(con);

    return q._lockId;
  }

  private void releaseLock(long lockId, Connection con)
  {
    SimpleProcedureQuery q = new SimpleProcedureQuery(SHARABLE_LOCK_RELEASE);
    // The release procedure takes the lock id as its only input, bound under the lock_id name.
    q.addInputParameter(new LongMapping("", LOCK_ID, Mapping.Use.INPUT, Mapping.Use.NONE, false), lockId);

    try
    {
      q.run(con);
    }
    catch(PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error while releasing sharable lock for " + lockId, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Parameters are declared in the order resource_name, polling_interval, lock_id. marshallParams
   * binds each one at the position found for its name. processResults copies the BIGINT out value
   * into _lockId, which seizeLock reads after run.
   */
  private static final class SeizeQuery extends StoredProcedureQuery
  {
    private final String _resourceName;
    private final int _pollingInterval;
    private long _lockId;

    public SeizeQuery(String sprocName, String resourceName, int pollingInterval)
    {
      super(sprocName);
      addInputParameter(RESOURCE_NAME);
      addInputParameter(POLLING_INTERVAL);
      addOutputParameter(LOCK_ID);

      _resourceName = resourceName;
      _pollingInterval = pollingInterval;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      DbUtil.setString(stmt,getColumnPosition(RESOURCE_NAME),_resourceName);
      DbUtil.setInteger(stmt,getColumnPosition(POLLING_INTERVAL),_pollingInterval);
      // The out parameter must be registered before execution so that processResults can read it
      // with getLong.
      stmt.registerOutParameter(getColumnPosition(LOCK_ID),Types.BIGINT);
    }

    @Override
    public void processResults(CallableStatement stmt) throws SQLException
    {
      _lockId = stmt.getLong(getColumnPosition(LOCK_ID));
    }

    /**
     * The lock id arrives only through the out parameter, so no result set is processed.
     */
    @Override
    public boolean getUseResultSet()
    {
      return false;
    }
  }

}
