package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

/**
 * Thrown during unmarshalling when the primary key column of a row is null (e.g. the empty side of an outer join).
 */
public class NullPrimaryKeyException extends PersistenceException
{
  /**
   * Declared explicitly so the serial form does not depend on a default computed from the class's
   * members.
   */
  private static final long serialVersionUID = 1L;

  public NullPrimaryKeyException()
  {
    super();
  }

  public NullPrimaryKeyException(String message)
  {
    super(message);
  }

  public NullPrimaryKeyException(Throwable cause)
  {
    super(cause);
  }

  public NullPrimaryKeyException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
