package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class Query
{
  private static final String SQLERROR_LOG = "sqlerror";

  protected BbDatabase _bbDatabase = null;
  protected Container  _container  = null;
  protected Statement  _stmt       = null;

  // Lazily loads the sqlerror log, falling back to the default log.
  private Supplier<Log> _sqlErrorLog = Suppliers.memoize(new Supplier<Log>()
                                     {
                                       @Override
                                       public Log get()
                                       {
                                         final LogService logService = LogServiceFactory.getInstance();
                                         Log log = logService.getConfiguredLog(SQLERROR_LOG);
                                         if (null == log)
                                         {
                                           log = logService.getDefaultLog();
                                         }
                                         return log;
                                       }
                                     });

  private Throwable _lastError = null;

  public void init(final BbDatabase bbDatabase, final Container container)
  {
    _bbDatabase = bbDatabase;
    _container = container;
  }

  public Container getContainer()
  {
    return _container;
  }

  public BbDatabase getBbDatabase()
  {
    return _bbDatabase;
  }

  /**
   * Returns the statement handle of the current execution.
   *
   * @return a <code>Statement</code>, or null if none is prepared.
   */
  protected Statement getStatementHandle()
  {
    return _stmt;
  }

  @Override
  public String toString()
  {
    final Statement stmt = getStatementHandle();
    if (stmt == null )
    {
      return super.toString();
    }
    else
    {
      return stmt.toString();
    }
  }

  /**
   * (Re-)Executes the query with the given connection or NULL if a new Connection should be used for this query.
   * <p>
   * <b>Important:</b> This method must only be called from the runDbQuery method of the DB persistence manager.
   *
   * @param con The connection to be used for execution. May be NULL.
   *
   * @throws SQLException
   *           if a database exception occurs.
   * @throws ConnectionNotAvailableException
   *           if no db connection can be obtained.
   * @throws PersistenceException
   *           If another persistence exception occurs.
   */
  public void executeQuery(Connection con)
    throws SQLException,
           ConnectionNotAvailableException,
           PersistenceException
  {
    executeQuery(con, false);
  }

  /**
   * Executes the query with the given connection and the option to hide any errors.
   * <p>
   * <b>Important:</b> This method must only be called from the runDbQuery method of the DB persistence manager.
   *
   * @param con The connection to be used for execution. May be NULL.
   * @param shouldHideErrors If set, no errors will be logged.
   *
   * @throws SQLException
   *           if a database exception occurs.
   * @throws ConnectionNotAvailableException
   *           if no db connection can be obtained.
   * @throws PersistenceException
   *           If another persistence exception occurs.
   */
  public void executeQuery(Connection con, final boolean shouldHideErrors)
    throws SQLException,
           ConnectionNotAvailableException,
           PersistenceException
  {
    // A manager is kept only when this method opened the connection itself. That marks the
    // connection as one to release in finally.
    ConnectionManager mgr = null;
    try
    {
      // if we don't have a connection yet, get one.
      if( con == null || con.isClosed() )
      {
        mgr = getBbDatabase().getConnectionManager();
        con = mgr.getConnection();
      }

      // _stmt is stored before execution so that toString, and therefore error logs, can show the
      // statement.
      _stmt = prepareStatement(con);
      doExecute(con);
    }
    catch(final SQLException err)
    {
      if( mgr != null )
      {
        // The manager gets a chance to recover only for a connection this method opened.
        mgr.checkExceptionAndRecover(con, err);
      }
      if (! shouldHideErrors)
      {
        logSqlError(err);
      }
      // The error is kept for logLastError even when logging is hidden, and is always rethrown.
      _lastError = err;
      throw err;
    }
    catch(ConnectionNotAvailableException | PersistenceException | RuntimeException | Error err)
    {
      if (! shouldHideErrors)
      {
        logSqlError(err);
      }
      _lastError = err;
      throw err;
    }
    finally
    {
      // The statement is always closed, even on failure. After this, toString falls back to the
      // default object text.
      close();

      // if we obtained the connection here, release it.
      if( mgr != null )
      {
        mgr.releaseConnection(con);
        con = null;
      }
    }
  }

  public void logLastError()
  {
    if(_lastError != null)
    {
      logSqlError(_lastError);
    }
  }

  private void logSqlError(final Throwable t)
  {
    // The log is resolved once, on first use, through the memoized supplier. Errors are written
    // only when its verbosity includes ERROR.
    if(_sqlErrorLog.get().getVerbosityLevel().implies(LogService.Verbosity.ERROR))
    {
      _sqlErrorLog.get().logError(this + " failed.", t);
    }
  }

  public void close()
  {
    DbUtil.close(_stmt);
    _stmt = null;
  }

  /**
   * Prepares the statement for this query on the given connection.
   *
   * @throws SQLException
   * @throws PersistenceException
   */
  protected abstract Statement prepareStatement( Connection con ) throws SQLException, PersistenceException;

  protected abstract void doExecute( Connection con ) throws SQLException, PersistenceException;

  /**
   * Both run variants go through the persistence manager's runDbQuery, which is the only allowed
   * caller of executeQuery.
   */
  public final void run() throws PersistenceException
  {
    run(null);
  }

  public final void run( Connection con ) throws PersistenceException
  {
    run(con, false);
  }

  private final void run( Connection con, boolean shouldHideErrors ) throws PersistenceException
  {
    final PersistenceService service = PersistenceServiceFactory.getInstance();
    service.getDbPersistenceManager().runDbQuery(this, con, shouldHideErrors);
  }

  public final void runSilent() throws PersistenceException
  {
      run(null, true);
  }
}
