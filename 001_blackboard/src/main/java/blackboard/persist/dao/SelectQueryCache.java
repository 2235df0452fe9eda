package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.impl.SelectQuery;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Caches the results of select queries, keyed by the query.
 *
 * @param <T> the type of the cached objects
 */
public interface SelectQueryCache<T extends Identifiable>
{
  /** Stores the results of a query that has run. */
  void putResults(SelectQuery query);

  /** @return the cached results of the query, if any. */
  Optional<List<T>> getResults(SelectQuery query);

  /** Stores the single result of a query that has run. */
  <R> void putResult(SelectQuery query, Class<R> resultType);

  <R> Optional<R> getResult(SelectQuery query, Class<R> resultType);

  /** Links the result cache whose objects the cached query results refer to. */
  void associateResultCache(ResultCache<?> resultCache);
}
