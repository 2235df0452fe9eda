package blackboard.cms.util;

import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * The select query of the content system's own tables: a SimpleSelectQuery on one object map,
 * with its where clauses (case-insensitive like included) and ordering.
 */
public class SimpleSelectQueryCS extends SimpleSelectQuery
{
  /**
   * Takes the same single object map as SimpleSelectQuery.
   */
  public SimpleSelectQueryCS(DbObjectMap map)
  {
    super(map);
  }
}
