package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.base.BbList;
import blackboard.db.BbDatabase;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Base of database loaders: runs select queries through the persistence manager it was
 * initialized with and returns their results.
 *
 * @param <T> the type of object loaded
 */
public class NewBaseDbLoader<T> implements Loader
{
  protected BbPersistenceManager _pm = null;
  protected AppVersion _appVersion = null;
  /** The database of the persistence manager. */
  protected BbDatabase _bbDatabase = null;

  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
    // init must run before any query; the database is taken from the container once and kept.
    _bbDatabase = pm.getContainer().getBbDatabase();
  }

  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  protected BbPersistenceManager getPersistenceManager()
  {
    return _pm;
  }

  /** Prepares a query to be run directly on this loader's database. */
  protected void initQuery(Query query)
  {
    // Uses the database and container kept by init, so init must have run first.
    query.init(_bbDatabase, _pm.getContainer());
  }

  /** Runs the query on the connection (or a new one if null). */
  protected void runQuery(Query query, Connection con) throws PersistenceException
  {
    _pm.runDbQuery(query, con);
  }

  /**
   * @return the first result of the query.
   * @throws KeyNotFoundException if the query returns nothing.
   */
  @SuppressWarnings("unchecked")
  protected T loadObject(SelectQuery query, Connection con) throws KeyNotFoundException, PersistenceException
  {
    runQuery(query, con);
    Object result = query.getResult();
    // A null result means nothing matched, and is reported as KeyNotFoundException rather than
    // returned.
    if (result == null)
    {
      throw new KeyNotFoundException("No object found for query: " + query.getClass().getName());
    }
    // Unchecked: a query whose results are not T fails with ClassCastException only where the
    // caller uses the value.
    return (T) result;
  }

  /** @return all results of the query (possibly none). */
  @SuppressWarnings("unchecked")
  protected BbList<T> loadList(SelectQuery query, Connection con) throws KeyNotFoundException, PersistenceException
  {
    runQuery(query, con);
    // Never throws KeyNotFoundException itself; no rows is not treated as an error here.
    return (BbList<T>) query.getResults();
  }
}
