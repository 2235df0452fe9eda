package blackboard.persist;

/**
 * An exception that is thrown when a DbObject with a specified key does not 
 * exist in the database.
 */
public class NoResultException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so lookup methods can raise it without declaring it.
   */
  public NoResultException() { super(); }

  public NoResultException(String message) { super(message); }
}
