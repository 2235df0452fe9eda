package blackboard.persist.impl;

/**
 * A stored procedure call whose parameters are declared and bound by the subclass.
 */
public abstract class GenericProcedureQuery extends StoredProcedureQuery
{
  protected GenericProcedureQuery(String strProcedureName)
  {
    super(strProcedureName);
  }
}
