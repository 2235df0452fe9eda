package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Inserts an object as a new row, assigning its key (see {@link InsertQuery}).
 */
public class InsertProcedureQuery extends InsertQuery
{
  public InsertProcedureQuery(DbObjectMap map, Object obj)
  {
    // Adds nothing to InsertQuery; persisters choose it while their insert-procedure flag is on.
    super(map, obj);
  }
}
