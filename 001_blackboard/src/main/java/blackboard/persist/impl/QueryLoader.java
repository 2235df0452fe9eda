package blackboard.persist.impl;

import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Runs select queries and returns their results typed, for loaders whose own type differs from
 * the query results.
 *
 * @param <T> the type of the results
 */
public class QueryLoader<T>
{
  /** @return the first result of the query, run for the loader. */
  @SuppressWarnings("unchecked")
  public T loadObject(Loader loader, SelectQuery query, Connection con) throws KeyNotFoundException, PersistenceException
  {
    run(loader, query, con);
    Object result = query.getResult();
    // An empty result becomes KeyNotFoundException naming the query class.
    if (result == null)
    {
      throw new KeyNotFoundException("No object found for query: " + query.getClass().getName());
    }
    // The cast is unchecked: through erasure, a wrong result type is not caught here but where the
    // caller uses the value.
    return (T) result;
  }

  /** @return the results of the query, run for the loader. */
  @SuppressWarnings("unchecked")
  public BbList<T> loadList(Loader loader, SelectQuery query, Connection con) throws PersistenceException
  {
    run(loader, query, con);
    return (BbList<T>) query.getResults();
  }

  /**
   * Runs the query with the default persistence manager and returns its results; a persistence
   * failure comes back as a {@link PersistenceRuntimeException}.
   */
  public List<T> executeListQuery(SelectQuery query) throws PersistenceRuntimeException
  {
    try
    {
      // No connection is passed; the query's own run decides how it executes.
      query.run();
    }
    catch (PersistenceException e)
    {
      // Wrapping lets callers with no checked throws clause use this.
      throw new PersistenceRuntimeException(e);
    }
    return getResults(query);
  }

  /** @return the results of a query that has run. */
  @SuppressWarnings("unchecked")
  public List<T> getResults(SelectQuery query)
  {
    return (List<T>) query.getResults();
  }

  private static void run(Loader loader, SelectQuery query, Connection con) throws PersistenceException
  {
    // NewBaseDbLoader loaders run the query through their own runQuery. All others go to the
    // default persistence manager; both use the given connection.
    if (loader instanceof NewBaseDbLoader)
    {
      ((NewBaseDbLoader<?>) loader).runQuery(query, con);
    }
    else
    {
      PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery(query, con);
    }
  }
}
