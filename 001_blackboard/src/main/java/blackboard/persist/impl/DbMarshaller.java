package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the mapped values of an object to statement parameters.
 */
public interface DbMarshaller
{
  /** @return the number of parameters bound. */
  int marshall(Container container, PreparedStatement stmt, int nStartPos, Object target)
      throws SQLException, PersistenceException;
}
