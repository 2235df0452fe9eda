package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import java.sql.SQLException;

/**
 * This exception class represents a failure to serialize or deserialize an
 * object to/from the database.
 *
 */
@PublicAPI
public class ObjectSerializationException extends SQLException
{

  /**
   * A subclass of SQLException, so JDBC-level catch blocks also catch it.
   */
  public ObjectSerializationException(String msg)
  {
    super(msg);
  }

  public ObjectSerializationException(String msg, Throwable t)
  {
    super(msg, t);
  }

}
