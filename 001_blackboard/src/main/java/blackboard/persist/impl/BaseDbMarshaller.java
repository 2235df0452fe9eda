package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the insert (input) values of an object, in the order of the map's mappings.
 */
public class BaseDbMarshaller implements DbMarshaller
{
  private final DbObjectMap _map;

  public BaseDbMarshaller(DbObjectMap map)
  {
    _map = map;
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object target)
      throws SQLException, PersistenceException
  {
    int pos = nStartPos;
    for (Mapping mapping : _map.getMappingList())
    {
      // Only INPUT mappings are bound. The insert's parameter list must list the same mappings in
      // the same order.
      if (mapping.getInsertUse() == Mapping.Use.INPUT)
      {
        // A mapping may bind several parameters; advancing by its count keeps later positions
        // right.
        pos += mapping.marshall(container, stmt, pos, _map.getTargetValue(target, mapping.getName()));
      }
    }
    // The count bound, not the next position: starting at 3 and ending at 7 returns 4.
    return pos - nStartPos;
  }
}
