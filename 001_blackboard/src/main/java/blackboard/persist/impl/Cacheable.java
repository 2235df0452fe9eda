package blackboard.persist.impl;

/**
 * A query whose results may be served from the query cache.
 */
public interface Cacheable
{
  /**
   * Returning false keeps this query's results out of the query cache.
   */
  boolean isCacheable();
}
