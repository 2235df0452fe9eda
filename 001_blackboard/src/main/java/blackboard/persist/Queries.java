package blackboard.persist;

import blackboard.persist.impl.external.TypedExternalSelectQuery;

/**
 * Factory methods for queries.
 */
public final class Queries
{
  private Queries()
  {
  }

  /** @return a select query over the named external SQL template. */
  public static <T> TypedExternalSelectQuery<T> createSelect(String queryName)
  {
    // A new query on each call; T comes from the caller and nothing checks it against the named
    // template.
    return new TypedExternalSelectQuery<T>(queryName);
  }
}
