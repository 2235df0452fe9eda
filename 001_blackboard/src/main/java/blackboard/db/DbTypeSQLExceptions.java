package blackboard.db;

import java.sql.SQLException;

/**
 * Database type specific classification of SQL exceptions.
 */
public interface DbTypeSQLExceptions
{
  /** @return true if the connection that raised the exception can no longer be used. */
  boolean connectionInvalidForException(SQLException e);

  /**
   * Each answer depends on the database type, so the same exception may be classified differently
   * by another type.
   */
  boolean isIntegrityConstraintViolation(SQLException e);

  boolean isDeadlock(SQLException e);
}
