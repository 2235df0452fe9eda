package blackboard.persist.impl.external;

import blackboard.persist.impl.Query;

/**
 * A query whose results can be limited to a window (first result and maximum count).
 */
public interface LimitQuery
{
  /**
   * Integer.MAX_VALUE as the maximum and 0 as the first result mean no limit, as
   * SqlQueryWrapper.hasLimits checks.
   */
  Query setMaxResults(int maxResult);

  int getMaxResults();

  Query setFirstResult(int startPosition);

  int getFirstResult();
}
