package blackboard.platform.security.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls a stored procedure that takes only input parameters; each parameter is bound through its
 * mapping, in the order added.
 */
public class SimpleProcedureQuery extends StoredProcedureQuery
{
  private final List<Mapping> _mappings = new ArrayList<Mapping>();
  private final List<Object> _values = new ArrayList<Object>();

  public SimpleProcedureQuery(String procedureName)
  {
    super(procedureName);
  }

  /** Adds the next input parameter, named by the mapping's column. */
  public void addInputParameter(Mapping mapping, Object value)
  {
    // The parameter is named after the mapping's first column. A mapping with no columns is named
    // by its mapping name.
    String[] columns = mapping.getColumns();
    addInputParameter((columns != null && columns.length > 0) ? columns[0] : mapping.getName());
    _mappings.add(mapping);
    _values.add(value);
  }

  @Override
  protected void marshallParams(CallableStatement stmt) throws SQLException, PersistenceException
  {
    // JDBC positions start at 1. Each marshall call returns how many positions it filled, so a
    // mapping that spans two columns moves every later parameter two places along. The mappings
    // and values lists must stay aligned by index.
    int pos = 1;
    for (int i = 0; i < _mappings.size(); i++)
    {
      pos += _mappings.get(i).marshall(_container, stmt, pos, _values.get(i));
    }
  }
}
