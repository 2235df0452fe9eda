package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Work done on an object after all its mapped values were read from the current row.
 */
public interface UnmarshallingPostProcessing
{
  /**
   * The result set is passed in, so further columns of the same row can be read.
   */
  void unmarshallingPostProcessing(Object target, Container container, ResultSet rst)
      throws PersistenceException, SQLException;
}
