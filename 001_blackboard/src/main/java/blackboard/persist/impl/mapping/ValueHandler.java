package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;

/**
 * Reads and writes the value of a mapping on the target object.
 */
public interface ValueHandler
{
  /**
   * The name is the mapping's name; the handler decides how it reaches the target.
   */
  void setTargetValue(Object target, DbObjectMap map, String name, Object value) throws PersistenceException;

  Object getTargetValue(Object target, DbObjectMap map, String name) throws PersistenceException;
}
