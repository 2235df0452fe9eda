package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the rows of an object map's table matching all parameters added (each a mapping name
 * and value).
 */
public class DeleteProcedureQuery extends ModificationQuery
{
  private final DbObjectMap _map;
  private final List<String> _names = new ArrayList<String>();
  /**
   * _values runs parallel to _names: the value at index i belongs to the name at index i.
   */
  private final List<Object> _values = new ArrayList<Object>();

  public DeleteProcedureQuery(DbObjectMap map)
  {
    _map = map;
  }

  public void addParameter(String mappingName, Object value)
  {
    _names.add(mappingName);
    _values.add(value);
  }

  @Override
  protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
  {
    // An empty parameter list is refused, so this query never deletes without a condition.
    if (_names.isEmpty())
    {
      throw new PersistenceException("No parameters given for delete from " + _map.getTableName());
    }
    StringBuilder sql = new StringBuilder("DELETE FROM ").append(_map.getTableName()).append(" WHERE ");
    boolean first = true;
    // Placeholders are written name by name and column by column, and the binding loop below walks
    // the names in the same order.
    for (String name : _names)
    {
      for (String column : getMapping(name).getColumns())
      {
        sql.append(first ? "" : " AND ").append(column).append(" = ?");
        first = false;
      }
    }
    PreparedStatement stmt = con.prepareStatement(sql.toString());
    int pos = 1;
    for (int i = 0; i < _names.size(); i++)
    {
      // Each mapping returns how many parameters it bound, so a two-column mapping at position 1
      // moves the next one to 3.
      pos += getMapping(_names.get(i)).marshall(getContainer(), stmt, pos, _values.get(i));
    }
    return stmt;
  }

  /**
   * An unknown name fails with a PersistenceException that names it.
   */
  private Mapping getMapping(String name) throws PersistenceException
  {
    Mapping mapping = _map.getMapping(name);
    if (mapping == null)
    {
      throw new PersistenceException("No mapping " + name + " in map of " + _map.getTableName());
    }
    return mapping;
  }
}
