package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Creates objects from the current row of a result set.
 */
public interface DbUnmarshaller
{
  /**
   * Must be called before unmarshall. After that, each unmarshall reads whatever row the result
   * set is on.
   */
  void init(Container container, ResultSet rst);

  /** @return the object of the current row, or null if the row holds none. */
  Object unmarshall() throws SQLException, PersistenceException;
}
