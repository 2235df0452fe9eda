package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * Base of searches: a set of search parameters turned into a paged query.
 */
public abstract class BaseSearch
{
  /** The query which runs the search. */
  protected PagedUnmarshallSelectQuery _query;

  public abstract PagedUnmarshallSelectQuery getQuery();

  /** @return the number of rows the search finds over all pages. */
  protected int getTotalCount()
  {
    SelectQuery count = _query.getCountQuery();
    try
    {
      // The checked failure is wrapped so that callers need not declare it.
      count.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    Object result = count.getResult();
    // A missing count is taken as 0, and any Number type is accepted.
    return result == null ? 0 : ((Number) result).intValue();
  }
}
