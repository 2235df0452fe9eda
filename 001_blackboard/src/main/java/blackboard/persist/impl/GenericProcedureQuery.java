package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * A stored procedure call whose parameters are declared and bound by the subclass.
 */
public abstract class GenericProcedureQuery extends StoredProcedureQuery
{
  /** The map of the object whose properties the subclass binds to the procedure parameters. */
  protected DbObjectMap _dbBbObjMap;
  /** The object the parameters are read from and the output values written to. */
  protected Object _obj;

  /**
   * Only the procedure name is set here; subclasses assign _dbBbObjMap and _obj themselves.
   */
  protected GenericProcedureQuery(String strProcedureName)
  {
    super(strProcedureName);
  }
}
