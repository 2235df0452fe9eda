package blackboard.persist;

import blackboard.base.NestedException;

/**
 * Base checked exception of the persistence layer.
 */
public class PersistenceException extends NestedException
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked base of this package's exceptions; convertToCheckedPE rethrows wrapped ones of this
   * type unchanged.
   */
  public PersistenceException()
  {
    super();
  }

  public PersistenceException(String message)
  {
    super(message);
  }

  public PersistenceException(Throwable cause)
  {
    super(cause);
  }

  public PersistenceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
