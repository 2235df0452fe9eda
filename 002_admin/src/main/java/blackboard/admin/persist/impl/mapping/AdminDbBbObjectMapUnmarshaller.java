package blackboard.admin.persist.impl.mapping;

import blackboard.data.BbObject;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Unmarshaller of the admin select queries. Their rows hold the table's columns without an alias,
 * plus the joined data_src_batch_uid; mappings whose columns the row lacks (procedure-only
 * parameters) are left unset. A loaded object starts with no dirty attributes.
 */
public class AdminDbBbObjectMapUnmarshaller extends DbBbObjectMapUnmarshaller
{
  private Set<String> _columns;

  public AdminDbBbObjectMapUnmarshaller(DbObjectMap map)
  {
    super(map, null);
  }

  @Override
  protected void unmarshall(Mapping mapping, Object target) throws PersistenceException, SQLException
  {
    // The column set is built once per unmarshaller from the result set metadata. Labels are
    // lower-cased so the lookup ignores case.
    if (_columns == null)
    {
      _columns = new HashSet<String>();
      ResultSetMetaData md = getResultSet().getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        _columns.add(md.getColumnLabel(i).toLowerCase());
      }
    }
    for (String column : mapping.getColumns())
    {
      // If any one column of the mapping is missing from the row, the whole mapping is skipped and
      // its target field keeps its value.
      if (!_columns.contains(column.toLowerCase()))
      {
        return;
      }
    }
    super.unmarshall(mapping, target);
  }

  @Override
  public void unmarshall(Object target) throws PersistenceException, SQLException
  {
    super.unmarshall(target);
    // The reset comes after unmarshalling, so values set while loading do not count as changes.
    if (target instanceof BbObject)
    {
      ((BbObject) target).getBbAttributes().reset();
    }
  }
}
