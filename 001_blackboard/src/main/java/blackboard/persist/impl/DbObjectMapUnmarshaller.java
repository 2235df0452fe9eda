package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.SQLException;

/**
 * An unmarshaller driven by an object map.
 */
public interface DbObjectMapUnmarshaller extends DbUnmarshaller
{
  /**
   * The map whose mappings decide which values are read and set on the target.
   */
  DbObjectMap getDbObjectMap();

  /** Sets the mapped values of the current row on an existing object. */
  void unmarshall(Object target) throws PersistenceException, SQLException;
}
