package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Deletes the rows of an object map's table whose given mapping has the given value (usually the
 * primary key).
 */
public class DeleteByIdQuery extends ModificationQuery
{
  private final DbObjectMap _map;
  private final String _mappingName;
  private final Object _value;

  public DeleteByIdQuery(DbObjectMap map, String mappingName, Object value)
  {
    _map = map;
    _mappingName = mappingName;
    _value = value;
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    Mapping mapping = _map.getMapping(_mappingName);
    StringBuilder sql = new StringBuilder("DELETE FROM ").append(_map.getTableName()).append(" WHERE ");
    // A mapping may span several columns, and all of them are ANDed: two columns give "WHERE a = ?
    // AND b = ?".
    String[] columns = mapping.getColumns();
    for (int i = 0; i < columns.length; i++)
    {
      sql.append(i > 0 ? " AND " : "").append(columns[i]).append(" = ?");
    }
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    // Binding starts at position 1, and the mapping has to fill one placeholder per column for the
    // statement to run.
    mapping.marshall(getContainer(), stmt, 1, _value);
    return stmt;
  }
}
