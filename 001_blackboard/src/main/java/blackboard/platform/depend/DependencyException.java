package blackboard.platform.depend;

/**
 * Thrown when artifacts cannot be put in dependency order.
 */
public class DependencyException extends Exception
{
  /**
   * A checked exception, so callers of a sorter must handle it; CycleDetectedException is one
   * kind.
   */
  private static final long serialVersionUID = 1L;

  public DependencyException()
  {
    super();
  }

  public DependencyException( String message )
  {
    super( message );
  }

  public DependencyException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
