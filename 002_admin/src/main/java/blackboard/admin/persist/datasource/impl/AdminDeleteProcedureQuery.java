package blackboard.admin.persist.datasource.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the purge_<table>_proc procedure that deletes the rows of a data source. Each parameter
 * added by mapping name becomes p_<column> of that mapping, bound through the mapping.
 */
public class AdminDeleteProcedureQuery extends StoredProcedureQuery
{
  private final DbObjectMap _map;
  private final List<Object[]> _params = new ArrayList<Object[]>();

  public AdminDeleteProcedureQuery(DbObjectMap map, String tableName)
  {
    // For example, the table course_users gives purge_course_users_proc.
    super("purge_" + tableName + "_proc");
    _map = map;
  }

  /**
   * Adds the value of the mapping with this name as a parameter.
   */
  public void addParameter(String mappingName, Object value)
  {
    Mapping mapping = _map.getMapping(mappingName);
    if (mapping == null)
    {
      // An unknown name fails here, when it is added, not when the procedure runs.
      throw new IllegalArgumentException("No mapping named " + mappingName);
    }
    // Only the first column of the mapping names the parameter.
    String column = mapping.getColumns()[0];
    // For example, batch_uid becomes p_batch_uid, while p_user_batch_uid stays as it is, so no
    // name is prefixed twice.
    String param = column.startsWith("p_") ? column : "p_" + column;
    addInputParameter(param);
    _params.add(new Object[] { mapping, param, value });
  }

  @Override
  public boolean getUseResultSet()
  {
    // Asks the default database once, then reuses the answer for later calls on this query.
    if (_bUseResultSet == null)
    {
      _bUseResultSet = BbDatabase.getDefaultInstance().getType().getFunctions().requiresResultSetForProcedureOutput();
    }
    return _bUseResultSet;
  }

  @Override
  protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
  {
    for (Object[] p : _params)
    {
      ((Mapping) p[0]).marshall(getContainer(), stmt, getColumnPosition((String) p[1]), p[2]);
    }
  }
}
