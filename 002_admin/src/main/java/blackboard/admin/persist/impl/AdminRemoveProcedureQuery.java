package blackboard.admin.persist.impl;

import blackboard.data.BbObject;
import blackboard.db.BbDatabase;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Calls the delete_<alias>_proc procedure for one object. Each input mapping of the (delete) map
 * is a parameter: a p_ column as is, any other column as p_<column>, bound to the object's value.
 * A procedure that finds no row to remove raises no_data_found (SQL state P0002): a KeyNotFoundException.
 */
public class AdminRemoveProcedureQuery extends StoredProcedureQuery
{
  private final DbObjectMap _map;
  private final BbObject _obj;

  public AdminRemoveProcedureQuery(DbObjectMap map, BbObject obj)
  {
    // The procedure name comes from the alias table name. For the alias "user" it is
    // delete_user_proc.
    super("delete_" + map.getAliasTableName() + "_proc");
    _map = map;
    _obj = obj;
    for (Mapping mapping : map.getMappingList())
    {
      // Only mappings whose insert use is INPUT become parameters. They are registered in map
      // order, which fixes each parameter's position.
      if (mapping.getInsertUse() == Mapping.Use.INPUT)
      {
        addInputParameter(paramName(mapping));
      }
    }
  }

  private static String paramName(Mapping mapping)
  {
    // Only the first column names the parameter. For example, "batch_uid" becomes "p_batch_uid",
    // while "p_batch_uid" is kept as it is.
    String column = mapping.getColumns()[0];
    return column.startsWith("p_") ? column : "p_" + column;
  }

  @Override
  public boolean getUseResultSet()
  {
    if (_bUseResultSet == null)
    {
      // This is worked out on the first call and cached in _bUseResultSet for the life of the
      // query.
      _bUseResultSet = BbDatabase.getDefaultInstance().getType().getFunctions().requiresResultSetForProcedureOutput();
    }
    return _bUseResultSet;
  }

  @Override
  protected void doExecute(Connection con) throws KeyNotFoundException, SQLException, PersistenceException
  {
    try
    {
      super.doExecute(con);
    }
    catch (SQLException e)
    {
      // Only no_data_found becomes KeyNotFoundException. Every other SQL state is rethrown
      // unchanged.
      if ("P0002".equals(e.getSQLState()))
      {
        throw new KeyNotFoundException(e.getMessage(), e);
      }
      throw e;
    }
  }

  @Override
  protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
  {
    for (Mapping mapping : _map.getMappingList())
    {
      // This must use the same filter as the constructor, so that every mapping finds the
      // parameter position registered there.
      if (mapping.getInsertUse() == Mapping.Use.INPUT)
      {
        mapping.marshall(getContainer(), stmt, getColumnPosition(paramName(mapping)),
                         _map.getTargetValue(_obj, mapping.getName()));
      }
    }
  }
}
