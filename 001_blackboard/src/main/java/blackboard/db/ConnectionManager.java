package blackboard.db;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.db.impl.ConnectionMonitorPool;
import blackboard.db.impl.MonitoringConnectionPoolImpl;
import blackboard.db.impl.SafetyNetConnection;
import blackboard.db.impl.SafetyNetConnectionPool;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.db.impl.ConnectionMonitorImpl;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.DelegatingConnection;

/**
 * Primary public interface for retrieving and releasing connections from the connection pool.
 */

public class ConnectionManager
{

  public static final String QUERY_PRIORITIZATION_SUPPORTED = "database.query.prioritization.supported";
  
  private static final String DEFAULT_QUERY_PRIORITIZATION_ENABLED = "false";
       
  public enum Priority {
                          /**
                           * High priority, typical of request-serving connections.
                           */
                          STANDARD,
                          /**
                           * Lower priority; appropriate for background tasks, database jobs & scheduling tasks.
                           */
                          LOW
                        };

  private final DataStoreDescriptor _config;

  private LogService _log;
  
  private Boolean _prioritizationEnabled = null;

  private Boolean _resourceGovernorAvailable = null;

  private ContextManager _cxMgr;

  //cache the dbtype instead of calling repeatedly
  private String _dbType = null;

  private static final String MAX_CONNECTION_TIME = "max-connection-time";
    
  /**
   * Inheritable, so a thread spawned inside a transaction sees the parent's transaction
   * connection. waitForCommitAndClearInheritedThreadLocals removes these values in the child.
   */
  private static final ThreadLocal<Connection> TRANSACTION_CONNECTIONS = new InheritableThreadLocal<Connection>();

  /**
   * A plain ThreadLocal, so child threads do not inherit the priority and start at STANDARD.
   */
  private static final ThreadLocal<Priority> CURRENT_PRIORITY = new ThreadLocal<Priority>();

  private static final String VI_TEMPLATE = ".*-template";

  private static final String STATS_TEMPLATE = "stats-.*-template";

  private static final Pattern TEMPLATE_MATCHER = Pattern.compile(STATS_TEMPLATE + "|" + VI_TEMPLATE);

  private static final ThreadLocal<Set<PendingCacheRefresh>> PENDING_CACHE_REFRESHES =
      new InheritableThreadLocal<Set<PendingCacheRefresh>>();

  private static final ThreadLocal<Connection> PINNED_CONNECTIONS = new InheritableThreadLocal<Connection>();

  private static final ThreadLocal<Throwable> PINNED_EXCEPTIONS = new InheritableThreadLocal<Throwable>();

  /**
   * In order to track down accidentally unreleased connections on thread death,
   * we keep a list of connections opened, per thread.
   */
  private static final ThreadLocal<Set<Connection>> OPEN_CONNECTIONS =
      new ThreadLocal<Set<Connection>>() {
        @Override
        protected Set<Connection> initialValue()
        {
          return new HashSet<Connection>();
        }
      };

  private static boolean _traceNestedConnections = false;

  private static boolean _traceConnectionCount = false;

  private static int _connectionCount = 0;
  
  private Map<Priority, ConnectionPoolBolus> _connectionPools = new HashMap<Priority, ConnectionPoolBolus>();

  private static Map<Connection, Exception> CONNECTION_OPENERS;

  ConnectionManager(DataStoreDescriptor config)
      throws InitializationException
  {
    _config = config;

    try
    {
      _log = LogServiceFactory.getInstance();
      _cxMgr = ContextManagerFactory.getInstance();

      // Retrieve and cache the dbtype
      _dbType = config.getAppVersion().getType();

      // Disable query prioritization unless explicitly enabled.
      _prioritizationEnabled = Boolean.parseBoolean(ConfigurationServiceFactory.getInstance()
      		.getBbProperty("bbconfig.database.query.prioritization.enabled", DEFAULT_QUERY_PRIORITIZATION_ENABLED));
      
      // The STANDARD pool always exists. The LOW pool is created only when prioritization is
      // enabled.
      initConnection(Priority.STANDARD, config);
      
      // Add a low priority connection pool if enabled.      
      if(_prioritizationEnabled)
    	  initConnection(Priority.LOW, config);
    }
    catch (Exception e)
    {
      InitializationException result = new InitializationException("Error initializing connection manager", e);
      _log.logFatal("Error initializing connection manager", result);
      throw result;
    }
  }

  /** Puts the current thread priority in the specified state.
   * 
   *  A change to low priority will affect new connections only.  Existing connections will not change in state.
   *  
   *  This has no effect if database query prioritization is not enabled via configuration
   *  or no resource governor is available.<br/><br/>
   *   
   *  This will throw an exception if the previous thread priority is not the same as the requested priority and 
   *  a transaction is currently in progress.
   */
  public void setThreadPriority(Priority priority)
  {
	// Does nothing unless prioritization is enabled and a resource governor exists. In that case
	// the priority is never stored.
	if(_prioritizationEnabled && isResourceGovernorAvailable())
	{
		try
		{
	      Connection currentConnection = TRANSACTION_CONNECTIONS.get();
	      Priority currentPriority = getThreadPriority();
	      
	      // Changing priority is refused only while an open transaction connection exists and the
	      // priority actually differs. Setting the same priority again is allowed.
	      if (currentConnection != null && !currentConnection.isClosed() && currentPriority != priority)
	      {
	        String msg = "Attempt to change thread priority while a connection is active under a different " +
	                     "priority.";
	        throw new PersistenceRuntimeException(msg);
	      }
	      
		  CURRENT_PRIORITY.set(priority);
		}
		catch( SQLException se)
		{
			String msg = "Exception encountered while attempting to assess whether a connection is active " +
					     "during a priority switch.";
			throw new PersistenceRuntimeException(msg, se);
		}
	}
  }
  
  /**
   * Purges the database priority currently set for this request thread.
   */
  public void clearDatabasePriority()
  {
    // Null is stored as the priority, and getThreadPriority reports null as STANDARD.
    setThreadPriority(null);
  }


  /**
   * Checks if the resource governor is available in the datastore in question.
   * The result is determined once and cached; on error it is assumed to be unavailable.
   *
   * @return  true if resource governor is available.
   */
  private boolean isResourceGovernorAvailable()
  {
      // Determined once per manager. The first call borrows a STANDARD connection to check.
      if (_resourceGovernorAvailable == null)
      {
          try
          {
            Connection conn = getNewConnection(Priority.STANDARD);
            
            try
            {
                _resourceGovernorAvailable = DbPlatformUtil.hasResourceGovernor(conn, _dbType);
                _log.logInfo("Resource governor available: " + _resourceGovernorAvailable);
            }
            finally
            {
              returnConnectionToPool(conn);
            }

          }
          catch(Exception e)
          {
              String msg = "Could not determine whether a resource governor exists. Assuming no.";
              _log.logError(msg, e);
              // A failed check is cached as false, so prioritization stays off for this manager's
              // lifetime.
              _resourceGovernorAvailable = Boolean.FALSE;
          }
      }
      return _resourceGovernorAvailable;
  }
  
  private ConnectionPoolBolus getPool(Priority priority)
  {	  
	  return _connectionPools.get(priority);
  }
  
  /**
   * Execute the specified transaction. The transaction is committed if it
   * completes successfully or rolled back if any exception is thrown.
   *
   * <p/>Transactions can be nested. A transaction started while another one is
   * active on the current thread runs on the outer transaction's connection.
   * @param transaction   the transaction to execute
   */
  public void performTransaction(final DatabaseTransaction transaction)
      throws PersistenceException, ValidationException
  {
    // A transaction connection already on this thread means this call is nested. It runs on the
    // outer connection and leaves commit, rollback and release to the outer call.
    Connection con = TRANSACTION_CONNECTIONS.get();
    if (con != null)
    {
      // this is a nested transaction
      transaction.run(con);
      return;
    }

    // this is the outermost transaction
    Connection currentPinned = PINNED_CONNECTIONS.get();

    try
    {
      con = getConnection();
      con.setAutoCommit(false);

      Connection txConn = createTxConnection(con);
      TRANSACTION_CONNECTIONS.set(txConn);
      // Clear any exception left from earlier work, so a failure recorded on the pinned connection
      // is tied to this transaction only.
      PINNED_EXCEPTIONS.remove();
      PINNED_CONNECTIONS.set(txConn);

      transaction.run(txConn);

      // An exception recorded against the pinned connection rolls the transaction back even if
      // run() returned normally.
      if (PINNED_EXCEPTIONS.get() != null)
      {
        throw new PersistenceException(PINNED_EXCEPTIONS.get());
      }

      commitTransaction(con);
    }
    catch (final PersistenceException e)
    {
      rollbackTransaction(con);
      throw e;
    }
    catch (final ValidationException e)
    {
      rollbackTransaction(con);
      throw e;
    }
    catch (final Throwable t)
    {
      rollbackTransaction(con);
      ExceptionUtil.checkForThreadDeath(t);
      throw new PersistenceException("Error executing database transaction " + transaction.getName() + ": ", t);
    }
    finally
    {
      try
      {
        // Thread state is restored before releaseConnection because releaseConnection skips the
        // release while a pinned connection is set.
        TRANSACTION_CONNECTIONS.remove();
        PINNED_EXCEPTIONS.remove();
        PINNED_CONNECTIONS.set(currentPinned);
        releaseConnection(con);
      }
      finally
      {
        // Pending cache refreshes are sent whether the transaction committed or rolled back, and
        // even if the release step threw.
        sendPendingCacheRefreshes();
      }
    }
  }

  /**
   * Execute the specified transaction using the provided connection. The
   * transaction is committed if it completes successfully or rolled back
   * if any exception is thrown.
   *
   * <p/>This method ensures that the connection passed in and any connection
   * received from this connection manager during the transaction shares the
   * same transaction context state.
   * 
   * @param transaction   the transaction to execute
   * @param con           the connection to use (managed by the caller)
   */
  public void performTransaction(final DatabaseTransaction transaction, Connection con)
      throws PersistenceException, ValidationException
  {
    if (con == null)
    {
      performTransaction(transaction);
      return;
    }

    Connection currentConn = TRANSACTION_CONNECTIONS.get();
    Connection currentPinnedConn = PINNED_CONNECTIONS.get();
    Set<PendingCacheRefresh> currentPendingRefreshes =
        PENDING_CACHE_REFRESHES.get();

    // Defaults to false so the finally block has a value to restore even if getAutoCommit throws.
    boolean autoCommit = false;

    try
    {
      autoCommit = con.getAutoCommit();
      con.setAutoCommit(false);

      Connection txConn = createTxConnection(con);
      TRANSACTION_CONNECTIONS.set(txConn);
      PINNED_CONNECTIONS.set(txConn);
      // Start with no pending refreshes so only those registered inside this transaction are sent
      // when it ends. The caller's set is restored afterwards.
      PENDING_CACHE_REFRESHES.set(null);

      transaction.run(txConn);

      commitTransaction(con);
    }
    catch (final PersistenceException e)
    {
      rollbackTransaction(con);
      throw e;
    }
    catch (final ValidationException e)
    {
      rollbackTransaction(con);
      throw e;
    }
    catch (final Throwable t)
    {
      rollbackTransaction(con);
      ExceptionUtil.checkForThreadDeath(t);
      throw new PersistenceException("Error executing database transaction " + transaction.getName() + ": ", t);
    }
    finally
    {
      try
      {
        try
        {
          // Give the caller's connection back in the auto-commit state it came in with. The caller
          // still owns the connection and it is not released here.
          con.setAutoCommit(autoCommit);
        }
        catch (final Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          // ignore - connection reuse is not guaranteed
        }
        TRANSACTION_CONNECTIONS.set(currentConn);
        PINNED_CONNECTIONS.set(currentPinnedConn);
      }
      finally
      {
        sendPendingCacheRefreshes();
        // Restored after sending, so refreshes registered by an enclosing transaction are kept for
        // that transaction.
        PENDING_CACHE_REFRESHES.set(currentPendingRefreshes);
      }
    }
  }


  /**
   * Commit the Bridelin context and then the connection.
   * Nested transaction connections are not committed.
   */
  private void commitTransaction(Connection con)
        throws PersistenceException, SQLException
  {
    // A TxConnection wraps a connection owned by an outer transaction, which does the real commit.
    if (con instanceof TxConnection) // Don't commit nested transactions
    {
      return;
    }

    try
    {
      // commit the context
      try
      {
        // The content system context is committed before the database connection. A
        // RuntimeBbServiceException there is only logged and the database commit still happens.
        ContentSystemServiceExFactory.getInstance().commitTransaction();
      }
      catch (RuntimeBbServiceException e)
      {
        LogServiceFactory.getInstance().logDebug("Could not commit Bridelin context", e);
      }

      con.commit();
    }
    catch (final PersistenceException e)
    {
      con.rollback();
      throw e;
    }
  }

  /**
   * Rollback the Bridelin context and then the connection.
   */
  private void rollbackTransaction(Connection con)
  {
    try
    {
      try
      {
        ContentSystemServiceExFactory.getInstance().rollbackTransaction();
      }
      catch (RuntimeBbServiceException e)
      {
        LogServiceFactory.getInstance().logDebug("Could not roll back Bridelin context", e);
        // Returning here still runs the finally block, so the database rollback always happens.
        return;  // Leaves connection rollback to the 'finally' block below.
      }
    }
    finally
    {
      DbUtil.rollbackConnection(con);
    }
  }

  /**
   * Retrieve a connection from the pool. The caller is responsible for
   * returning the connection to the pool with a
   * call to {@link #releaseConnection(Connection)}.
   * 
   * Note this will return a "low priority" connection if a priority has been set via
   * setThreadPriority(Priority priority).
   * 
   * @return  database connection
   * @throws ConnectionNotAvailableException  if there are no database connections available
   */
  public Connection getConnection()
      throws ConnectionNotAvailableException
  {
	
	Priority priority = getThreadPriority();
	  
    return getConnection(priority);
  }

  /**
   * Retrieve a connection of the given priority. If a connection is pinned to the
   * current thread, a transaction wrapper around it is returned instead.
   *
   * @param priority  the requested priority
   * @return  database connection
   * @throws ConnectionNotAvailableException  if there are no database connections available
   */
  public Connection getConnection(Priority priority)
      throws ConnectionNotAvailableException
  {
    Connection conn = PINNED_CONNECTIONS.get();
    if (conn != null)
    {
      // While a connection is pinned, callers share it through a wrapper whose commit,
      // setAutoCommit and close do nothing. The outer transaction keeps control.
      return createTxConnection(conn);
    }
    return getNewConnection(priority);
  }
  
  /**
   * Retrieve a new connection from the pool, bypassing any connection pinned to the
   * current thread. The caller is responsible for returning the connection to the pool
   * with a call to {@link #releaseConnectionOutsideTransaction(Connection)}.
   *
   * @return  database connection
   * @throws ConnectionNotAvailableException  if there are no database connections available
   */
  public Connection getConnectionOutsideTransaction()
          throws ConnectionNotAvailableException
  {
    // Bypasses the pinned connection and takes a fresh one from the pool. The marker type forces
    // release through releaseConnectionOutsideTransaction.
    return new NewNestedTxConnection(getNewConnection(getThreadPriority()));
  }

  /**
   * Determine whether or not the specified connection is in a transaction.
   *
   * @param con   the connection to evaluate
   * @return      true if the specified connection is in a transaction
   * @throws PersistenceRuntimeException  if the transaction state of the
   *                                      connection can not be determined
   */
  public boolean isInTransaction(Connection con)
      throws PersistenceRuntimeException
  {
    try
    {
      // For a given connection the answer comes from its auto-commit flag. A TxConnection always
      // reports false, so it counts as in a transaction.
      if (con != null)
      {
        return !con.getAutoCommit();
      }
      // With no connection given, the thread counts as in a transaction whenever a connection is
      // pinned.
      return PINNED_CONNECTIONS.get() != null;
    }
    catch (SQLException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Retrieve a connection from the pool. The caller is responsible for
   * returning the connection to the pool with a
   * call to {@link #releaseConnection(Connection)}.
   * 
   * @param requestedPriority - the priority of the connection being requested. If query prioritization 
   * is disabled this parameter will be ignored.
   *                                           
   * @return  database connection
   * @throws ConnectionNotAvailableException  if there are no database connections available
   */
  private Connection getNewConnection(final Priority requestedPriority)
          throws ConnectionNotAvailableException
  {
    try
    {
      // Pool access runs with this code's own privileges, whatever the permissions of the calling
      // code. A checked exception comes back wrapped in PrivilegedActionException.
      return AccessController.doPrivileged(
          new PrivilegedExceptionAction<Connection>() {
              public Connection run()
                      throws ConnectionNotAvailableException
              {
                Priority priority = requestedPriority;
                
                Context ctx = getContext();

                if (priority == Priority.LOW )
                {
                  // LOW is downgraded to STANDARD unless prioritization is enabled and a resource
                  // governor exists. Without that, no LOW pool is ever created.
                  priority = _prioritizationEnabled && isResourceGovernorAvailable() ? priority : Priority.STANDARD;
                  
                  _log.logInfo("Low priority connection requested. Priority actually provided: " + priority);
                }

                int refCount = incrementReferenceCount(ctx);
                
                // Pools for virtual templates are created uninitialized by initConnection and are
                // initialized here on first use.
                if (!getPool(priority)._initialized)
                {
                    try
                    {
                      initPool(priority);
                    }
                    catch (InitializationException e)
                    {
                      throw new ConnectionNotAvailableException("Failed to retrieve db connection.", e);
                    }
                }


                if (_traceNestedConnections && refCount > 1)
                {
                    _log.logWarning("Nested call to getConnection().", new Throwable());
                }

                Connection con = getPool(priority)._pool.getConnection();
                // The auto-commit reset runs only when SafetyNetConnection.unwrap returns null for
                // this connection.
                if (null == SafetyNetConnection.unwrap(con))
                {
                  try
                  {
                    if (!con.getAutoCommit())
                    {
                      //defensively ensure that connections are not in a transaction when they are vended
                      con.setAutoCommit(true);
                    }
                  }
                  catch (SQLException e)
                  {
                    // On failure the connection goes back to the pool and the reference count is
                    // undone, so the failed call leaves no trace.
                    getPool(priority)._pool.releaseConnection(con);
                    decrementReferenceCount(ctx);
                    throw new ConnectionNotAvailableException("Error checking auto-commit state " +
                            "and isolation level", e);
                  }
                }

                if (_traceConnectionCount)
                {
                    incrementConnectionCount();
                }

                // Tracked under the innermost connection, so different wrappers of one physical
                // connection map to the same entry.
                Connection innermostCon = unwrapPoolConnection(con);
                OPEN_CONNECTIONS.get().add(innermostCon);

                if (null != ConnectionManager.CONNECTION_OPENERS)
                {
                  // The new Exception is kept only for its stack trace, which shows where the
                  // connection was opened. cleanSingleConnection logs it.
                  ConnectionManager.CONNECTION_OPENERS.put(innermostCon, new Exception());
                }

                return con;
              }
          });
    }
    catch (PrivilegedActionException e)
    {
      // Unwrap the privileged-action exception. Only ConnectionNotAvailableException is declared,
      // so any other cause is rethrown unchecked.
      Exception cause = e.getException();
      if (cause instanceof ConnectionNotAvailableException)
      {
        throw (ConnectionNotAvailableException)cause;
      }
      else
      {
        throw new RuntimeException(cause);
      }
    }
  }

  /**
   * Close and release the database connection pool.
   */
  public void close()
  {
	  Collection<ConnectionPoolBolus> pools = _connectionPools.values();
	  
	  for(ConnectionPoolBolus cpb : pools)
	  {
	  	cpb._pool.close();
	  }	  
  }

  /**
   * Marks the connection for the current thread as bad and must be replaced
   * with a new connection. All future calls to getConnection() will yield
   * a new database connection.
   *
   * <p/> Any open connections already obtained by the current thread will
   * not be affected.
   */
  public void resetConnection()
  {
    if (PINNED_CONNECTIONS.get() != null)
    {
      PINNED_CONNECTIONS.remove();
    }
  }

  /**
   * Discards a bad connection from the connection pool.
   *
   * @param con   the bad connection
   */
  private void discardConnection(Connection con)
  {
    Preconditions.checkNotNull(con, "Connection may not be null");

    try
    {
      // The pool is chosen from the thread's current priority, not from the pool the connection
      // came from.
      getPool(getThreadPriority())._pool.discardConnection(con);
    }
    catch (SQLException e)
    {
      LogServiceFactory.getInstance().logError("Could not discard connection", e);
    }
  }

  /**
   * Release the connection to the pool.
   * <p/>Should <em>only</em> be called if this class returned the connection.
   *
   * @param con   the connection to release
   * @throws RuntimeException  If there is an error returning the db
   *          connection to the pool.
   */
  public void releaseConnection(Connection con)
      throws RuntimeException
  {
    // Connections from getConnectionOutsideTransaction must be released through their own method.
    // That method skips the pinned-connection check.
    if(con instanceof NewNestedTxConnection)
    {
      throw new IllegalArgumentException("Must use releaseConnectionOutsideTransaction to release " +
              "connections obtained via getConnectionOutsideTransaction");
    }
    releaseConnection(con, false);
  }

  /**
   * Release a connection obtained via {@link #getConnectionOutsideTransaction()} to the pool.
   * @param con the connection to release
   */
  public void releaseConnectionOutsideTransaction(Connection con)
          throws RuntimeException
  {
    // Rejects null and any connection not obtained via getConnectionOutsideTransaction.
    if(con != null && con instanceof NewNestedTxConnection)
    {
      releaseConnection(con, true);
    }
    else
    {
      throw new IllegalArgumentException("Can only release connections obtained via " +
              "getConnectionOutsideTransaction with this method");
    }
  }

  /**
   * Release the connection to the pool.
   * <p/>Should <em>only</em> be called if this class returned the connection.
   *
   * @param con   the connection to release
   * @throws RuntimeException  If there is an error returning the db
   *          connection to the pool.
   */
  private void releaseConnection(Connection con, boolean ignoreTransaction)
      throws RuntimeException
  {
    // A pinned connection belongs to the enclosing transaction and is released only when that
    // transaction ends.
    if (!ignoreTransaction && PINNED_CONNECTIONS.get() != null)
    {
      return;  // Do not release a pinned connection!
    }

    if (con != null)
    {
      try
      {
          //always be polite and ensure that connections returned are reset to autocommit
          if(!con.getAutoCommit())
          {
              con.setAutoCommit(true);
          }
      }
      catch(SQLException e)
      {
        // ignore - connection reuse is not guaranteed
      }

      Context ctx = getContext();

      int refCount = decrementReferenceCount(ctx);

      // A negative count means this context released more connections than it obtained.
      if (_traceNestedConnections && refCount < 0)
      {
        _log.logWarning("Unbalanced call to releaseConnection().", new Throwable());
      }

      if (_traceConnectionCount)
      {
        decrementConnectionCount();
      }

      returnConnectionToPool(con);
    }
  }

  /**
   * Returns the connection back to the pool. Only to be called internally.
   *
   * @param con   the connection to release
   */
  private void returnConnectionToPool(Connection con) {
    Connection innermostCon = unwrapPoolConnection(con);
    OPEN_CONNECTIONS.get().remove(innermostCon);

    if (null != ConnectionManager.CONNECTION_OPENERS)
    {
      ConnectionManager.CONNECTION_OPENERS.remove(innermostCon);
    }
    // Like discardConnection, this picks the pool from the thread's current priority.
    getPool(getThreadPriority())._pool.releaseConnection(con);
  }

  /**
   * Examine the specified exception and do whatever is necessary to recover the
   * prior database connection.
   *
   * @param connection                the connection that caused the exception
   * @param sqlException  the exception
   */
  public void checkExceptionAndRecover(Connection connection, SQLException sqlException)
  {
    DbType type = BbDatabase.getDefaultInstance().getType();

    if (type.getSQLExceptions().connectionInvalidForException(sqlException))
    {
      if (null != connection)
      {
        LogServiceFactory.getInstance().logWarning(
            "Discarding invalid connection due to " +
            sqlException.getClass().getCanonicalName() +
            ": " + sqlException.getMessage() +
            " (state: " + sqlException.getSQLState() +
            ", error: " + sqlException.getErrorCode() + ")");
        discardConnection(connection);
      }

      // After an invalid-connection error the thread's pinned connection is dropped, so later
      // getConnection calls obtain a fresh one.
      resetConnection();
    }
  }

  public DataStoreDescriptor getDescriptor()
  {
    return _config;
  }

  private int incrementReferenceCount(Context ctx)
  {
    // No context means no counting and a result of 0, so nested-connection tracing never fires
    // without a context.
    if (null == ctx)
    {
      return 0;
    }

    Integer refCount = (Integer) ctx.getAttribute(
        "connection-ref-count");

    if (null == refCount)
    {
      // First connection in this context. For example, two nested getConnection calls give counts
      // 1 and then 2.
      refCount = 1;
    }
    else
    {
      refCount = refCount + 1;
    }

    ctx.setAttribute("connection-ref-count", refCount);
    return refCount;
  }

  private int decrementReferenceCount(Context ctx)
  {
    if (null == ctx)
    {
      return 0;
    }

    Integer refCount = (Integer) ctx.getAttribute(
        "connection-ref-count");

    if (null == refCount)
    {
      // A release with no prior count goes straight to -1, which releaseConnection reports as
      // unbalanced when tracing.
      refCount = -1;
    }
    else
    {
      refCount = refCount - 1;
    }

    ctx.setAttribute("connection-ref-count", refCount);
    return refCount;
  }

  private static synchronized int incrementConnectionCount()
  {
    // Post-increment, so the value before the change is returned: 0 becomes 1 and 0 is returned.
    return _connectionCount++;
  }

  private static synchronized int decrementConnectionCount()
  {
    return _connectionCount--;
  }

  /**
   * Read without synchronization, so the value may lag behind concurrent updates.
   */
  public int getConnectionCount()
  {
    return _connectionCount;
  }

  /**
   * Any failure to get the context is treated as no context, which disables reference counting.
   */
  private Context getContext()
  {
    try
    {
      return _cxMgr.getContext();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static ConnectionManager getDefaultInstance()
  {
    return BbDatabase.getDefaultInstance().getConnectionManager();
  }

  public static Connection getDefaultConnection()
      throws ConnectionNotAvailableException
  {
    return getDefaultInstance().getConnection();
  }

  public static void releaseDefaultConnection(Connection con)
  {
    getDefaultInstance().releaseConnection(con);
  }

  public static Connection getAdministrationConnection()
        throws ConnectionNotAvailableException
  {
    return BbDatabase.getInstance(BbDatabase.getAdminInstanceName()).getConnectionManager().getConnection();
  }

  public static Connection getNativeConnection(Connection con)
  {
    if (con == null)
    {
      return null;
    }

    if (con instanceof DelegatingConnection)
    {
      // Recurses through the DelegatingConnection layers until it reaches a connection that is not
      // a DelegatingConnection.
      return getNativeConnection(((DelegatingConnection)con).getInnermostDelegate());
    }

    return con;
  }

  public static void releaseAdministrationConnection(Connection con)
  {
    BbDatabase.getInstance(BbDatabase.getAdminInstanceName()).getConnectionManager().releaseConnection(con);
  }

  public static void setTraceNestedConnections(boolean traceNestedConnections)
  {
    ConnectionManager._traceNestedConnections = traceNestedConnections;
  }

  public static void setTraceConnectionCount(boolean traceConnectionCount)
  {
    ConnectionManager._traceConnectionCount = traceConnectionCount;
  }

  public static void setTraceConnectionOpeners(boolean traceConnectionOpeners)
  {
    if(traceConnectionOpeners)
    {
      // Each call replaces the map, discarding opener traces recorded before.
      ConnectionManager.CONNECTION_OPENERS = Collections.synchronizedMap(new HashMap<Connection, Exception>());
    }
    else
    {
      ConnectionManager.CONNECTION_OPENERS = null;
    }
  }

  /**
   * Cleans up any connections pinned to the current thread.  This is a recovery method, called
   * in many cases after a thread death or other abnormal jobs.  This will always close and log,
   * if an openers stack was set (see setTraceConnectionOpeners method), a connection pinned
   * to the thread.
   * @return true if thread pinned connections were detected and cleaned, false otherwise
   */
  public boolean cleanPinnedConnections()
  {
    boolean neededCleanup = false;
    Connection con = PINNED_CONNECTIONS.get();

    if (null != con)
    {
      // Removed before cleanup so later releases on this thread are no longer skipped as pinned.
      PINNED_CONNECTIONS.remove();
      cleanSingleConnection(con);
      neededCleanup = true;
    }

    TRANSACTION_CONNECTIONS.remove();

    return neededCleanup;
  }

  /**
   * Cleans up any unreleased connections held by the current thread.  This is a recovery method,
   * called in many cases after a thread death or other abnormal jobs.  This will always
   * close and log, if a traceOpener stack was set, a connection not released by the current thread.
   * @return true if unreleased connections were detected and cleaned, false otherwise
   */
  public boolean cleanUnreleasedConnections()
  {
    boolean neededCleanup = false;
    // Copied first because cleanSingleConnection removes entries from the thread's set during the
    // loop.
    List<Connection> unreleasedConnections = new ArrayList<Connection>(OPEN_CONNECTIONS.get());

    for (Connection con : unreleasedConnections)
    {
      cleanSingleConnection(con);
      neededCleanup = true;
    }

    return neededCleanup;
  }

  /**
   * Waits for the pinned connection to be committed, then clears the inherited thread locals.
   * @param seconds  The number of seconds to wait
   */
  public void waitForCommitAndClearInheritedThreadLocals(int seconds)
  {
    Connection con = PINNED_CONNECTIONS.get();
    try
    {
      if (con != null && seconds > 0)
      {
        int i = 0;
        // Polls once a second, for at most the given number of seconds, while the connection is
        // open and still in a transaction. Zero or negative seconds skips waiting.
        while (i++ < seconds && !con.isClosed() && !con.getAutoCommit())
        {
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }
    catch (SQLException e)
    {
      // nothing to do
    }
    catch (Throwable th)
    {
      ExceptionUtil.checkForThreadDeath(th);
    }

    // Cleared whether or not the wait ended in a commit.
    PINNED_CONNECTIONS.remove();
    PINNED_EXCEPTIONS.remove();
    TRANSACTION_CONNECTIONS.remove();
    PENDING_CACHE_REFRESHES.remove();
  }

  private void cleanSingleConnection(Connection con)
  {
    if (null != CONNECTION_OPENERS)
    {
      Connection innermostCon = unwrapPoolConnection(con);
      Exception opener = CONNECTION_OPENERS.get(innermostCon);
      // Logs the opener trace. Without tracing no entry is logged.
      LogServiceFactory.getInstance().logError("Automatically closing connection that was opened by:", opener);
    }
    try
    {
      returnConnectionToPool(con);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to close connection", e);
    }
  }

  private static Connection unwrapPoolConnection(Connection con)
  {
    return SafetyNetConnection.unwrap(con);
  }

  private static class PendingCacheRefresh
  {
    private String _listener;

    private String _token;

    private BbPersistenceManager _persistenceManager;

    PendingCacheRefresh(BbPersistenceManager persistenceManager,
                        String listener,
                        String token)
    {
      _persistenceManager = persistenceManager;
      _listener = listener;
      _token = token;
    }

    public String toString()
    {
      return _listener + ":" + _token;
    }

    /**
     * The persistence manager is left out of equality and hash, so a refresh with the same
     * listener and token is sent only once per transaction.
     */
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result
          + ((_listener == null) ? 0 : _listener.hashCode());
      result = prime * result + ((_token == null) ? 0 : _token.hashCode());
      return result;
    }

    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (!(obj instanceof PendingCacheRefresh))
      {
        return false;
      }
      PendingCacheRefresh other = (PendingCacheRefresh) obj;
      if (_listener == null)
      {
        if (other._listener != null)
        {
          return false;
        }
      }
      else if (!_listener.equals(other._listener))
      {
        return false;
      }
      if (_token == null)
      {
        if (other._token != null)
        {
          return false;
        }
      }
      else if (!_token.equals(other._token))
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Registers a pending cache refresh to be sent after an existing transaction has been committed.
   */
  public static void registerPendingCacheRefresh(BbPersistenceManager persistenceManager,
                                                 String listener,
                                                 String token)
  {
    Connection con = TRANSACTION_CONNECTIONS.get();

    // Outside a transaction nothing is registered or sent.
    if (con != null)
    {
      PendingCacheRefresh pendingRefresh =
          new PendingCacheRefresh(persistenceManager, listener, token);

      Set<PendingCacheRefresh> pendingRefreshes = PENDING_CACHE_REFRESHES.get();

      if (pendingRefreshes == null)
      {
        pendingRefreshes = new HashSet<PendingCacheRefresh>();
        PENDING_CACHE_REFRESHES.set(pendingRefreshes);
      }

      pendingRefreshes.add(pendingRefresh);
    }
  }

  /**
   * Sends all pending cache refresh notifications and removes them from the thread list.
   */
  private void sendPendingCacheRefreshes()
  {
    Set<PendingCacheRefresh> pendingRefreshes = PENDING_CACHE_REFRESHES.get();
    if (pendingRefreshes != null)
    {
      for (PendingCacheRefresh pendingRefresh : pendingRefreshes)
      {
        try
        {
          pendingRefresh._persistenceManager.notifyListener(pendingRefresh._listener, pendingRefresh._token);
        }
        catch (PersistenceException e)
        {
          String msg = String.format("Failed to notify cache listener for %s: %s",
              pendingRefresh._listener, pendingRefresh._token);
          _log.logError(msg, e);
        }
      }
      PENDING_CACHE_REFRESHES.set(null);
    }
  }

  private static Connection createTxConnection(Connection con)
  {
    // Avoids wrapping twice, so a nested call gets back the same wrapper.
    if (con instanceof TxConnection)
    {
      return con;
    }
    return new TxConnection(con);
  }

  private static class TxConnection extends DelegatingConnection
  {
    public TxConnection(Connection con)
    {
      super(con);
    }

    /**
     * The no-op commit, forced auto-commit of false and no-op close keep nested code from ending
     * or releasing the outer transaction's connection.
     */
    @Override
    public void commit()
    {
      // Nested work is committed by the outer transaction.
    }

    @Override
    public boolean getAutoCommit()
    {
      return false;
    }

    @Override
    public void setAutoCommit(boolean autoCommit)
    {
      // Do not allow callers to change the auto-commit state of nested connections.
    }

    @Override
    public void close()
        throws SQLException
    {
    }
  }

  /**
   * Adds no behaviour. The type only marks connections that must be released through
   * releaseConnectionOutsideTransaction.
   */
  private static class NewNestedTxConnection extends DelegatingConnection
  {
    public NewNestedTxConnection(Connection con)
    {
      super(con);
    }
  }

    public Priority getThreadPriority() {
        
    	final Priority currentPriority = CURRENT_PRIORITY.get();
    	
    	// No priority set means STANDARD.
    	return (currentPriority == null ? Priority.STANDARD : currentPriority );
    }

    /**
    * Initialize the specified connection pool.
    *
    * @throws InitializationException  if the pool can not be initialized
    */
    private void initPool(Priority priority)
          throws InitializationException
    {
    		_log.logDebug("Initializing connection pool at priority: [" + ( _prioritizationEnabled ? priority : "N/A" ) + "]");
    		getPool(priority)._pool.init();
    		// The flag is set only after init succeeds. A failed init leaves it false, so
    		// getNewConnection tries again next time.
    		getPool(priority)._initialized = true;
    }

    /**
    * Initialize the connection pool with a descriptor file.
    * @throws Exception if the pool cannot be initialized successfully.
    */
    private void initConnection(Priority priority, DataStoreDescriptor config) throws Exception
    {
        // If for some reason the driver was not registered, register it now.
        if (config.getDriver() != null)
        {
            try
            {
                // Creating the driver class reflectively and registering it with DriverManager
                // makes it available even if it was never registered before.
                Driver driver = (Driver) Class.forName(config.getDriver()).newInstance();

                DriverManager.registerDriver(driver);
            }
            catch (Exception ex)
            {
                _log.logError("Error registering driver", ex);
                throw new Exception("Error registering driver", ex);
            }
        }

        Class<ConnectionPoolImpl> poolClass = (Class<ConnectionPoolImpl>) Class.forName(config.getPoolClassName());
        Constructor<ConnectionPoolImpl> poolConst = poolClass.getConstructor(new Class[] {DataStoreDescriptor.class, Priority.class});

        // The pool gets a null priority when prioritization is disabled.
        ConnectionPoolImpl pool = poolConst.newInstance(new Object[] { config, _prioritizationEnabled ? priority : null});

        // Keys matching the template patterns get no monitoring wrapper. For example,
        // "stats-x-template" and "foo-template" both match.
        if (!TEMPLATE_MATCHER.matcher(config.getKey()).find())
        {
            // Wrap the pool in a proxy, so we can track how long applications are checking out connections.
            String dbInstance = config.getDbInstance();
            String dbName = config.getDbName();

            // Low priority connections are added to a separate pool and monitored as such.
            if(priority == Priority.LOW)
            	dbName += "_lowPriority";
            
            ConnectionMonitorImpl monitor = new ConnectionMonitorImpl(0, pool.getMinPoolSize(), pool.getMaxPoolSize(),
                                                                      config.getDbHost(), dbInstance, dbName, config.getDbUser());

            pool = new MonitoringConnectionPoolImpl(pool, monitor, priority);
        }

        // The safety-net wrapper is applied last, so it is the outermost layer that callers see.
        pool = SafetyNetConnectionPool.wrapPool(pool);

        // One pool per priority; it starts out uninitialized.
        ConnectionPoolBolus bolus = new ConnectionPoolBolus(pool, false);
        // Registered before initialization, so a template pool is still found and initialized
        // lazily later.
        _connectionPools.put(priority, bolus);

        // We do not initialize templates
        if (!config.isVirtualTemplate())
        {
            // The monitor starts only when max-connection-time is present and positive. A
            // non-numeric value throws NumberFormatException and fails initialization.
            if (config.getDriverProps().containsKey(MAX_CONNECTION_TIME))
            {
                long maxConnectionTime = Long.valueOf(config.getDriverProps().getProperty(MAX_CONNECTION_TIME));
                if (maxConnectionTime > 0)
                {
                  // the monitor watches the pool instance passed into it, so no reference to it is kept
                  new ConnectionMonitorPool(pool, maxConnectionTime);
                }
            }

            try
            {
              //now initialize the connection pool.
              initPool(priority);
            }
            catch (Exception e)
            {
                _log.logError("Error initializing connection pool", e);
                throw new Exception("Error initializing connection pool", e);
            }
        }
    }
    
    /** Transient wrapper to record the initialization status of a connection pool.
     */
    private static class ConnectionPoolBolus
    {
    	public ConnectionPoolImpl _pool;
    	
    	public boolean _initialized;
    	
    	public ConnectionPoolBolus(ConnectionPoolImpl pool, boolean initialized)
    	{
    		_pool = pool;
    		_initialized = initialized;
    	}
    }
}
