package blackboard.persist.impl;

/**
 * A paged select query that starts with a common table expression (WITH clause).
 */
public interface PagedCTEUnmarshallSelectQuery
{
  /** @return the WITH clause placed before the select. */
  String generateCteClause();
}
