package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * A mapping whose values are written into the SQL as literals (one per column) instead of being
 * bound as parameters.
 */
public interface LiteralDbMapping extends Mapping
{
  /**
   * Returns one SQL literal per column, in column order, for the given database.
   */
  String[] getLiteralValues(BbDatabase database);
}
