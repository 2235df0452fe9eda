package blackboard.persist;

/**
 * An exception that is thrown when a DbObject with a specified key exists more
 * than once in the database, when it should exist only once.
 */
public class NonUniqueResultException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 1L;

  public NonUniqueResultException() { super(); }

  public NonUniqueResultException(String message) { super(message); }

  /**
   * Message is a String.format pattern, so a literal % in it must be escaped.
   */
  public NonUniqueResultException(String message, Object... args)
  {
    super(String.format(message, args));
  }
}
