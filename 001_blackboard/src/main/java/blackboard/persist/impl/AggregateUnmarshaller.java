package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AggregateMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the value of an aggregate mapping from the current row.
 */
public class AggregateUnmarshaller implements DbUnmarshaller
{
  private final AggregateMapping _mapping;
  private final String _tableAlias;
  private Container _container;
  private ResultSet _rst;

  public AggregateUnmarshaller(AggregateMapping mapping)
  {
    // Uses the empty string as the alias, just as DbBbObjectMapUnmarshaller does for a null alias.
    this(mapping, "");
  }

  public AggregateUnmarshaller(AggregateMapping mapping, String tableAlias)
  {
    _mapping = mapping;
    _tableAlias = tableAlias;
  }

  public void init(Container container, ResultSet rst)
  {
    _container = container;
    _rst = rst;
  }

  /**
   * Reads the row the result set is currently on, so init must have been called first.
   */
  public Object unmarshall() throws SQLException, PersistenceException
  {
    return _mapping.unmarshall(_container, _rst, _tableAlias);
  }
}
